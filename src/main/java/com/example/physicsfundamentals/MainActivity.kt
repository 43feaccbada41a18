/*
 * Single activity that sets up the shared view model and hands the whole interface to
 * MainNavigation. onCreate starts the notification sync, asks for the app settings and the
 * notification permission, then turns the launch intent into an optional deep-link key. It then
 * sets a Compose tree whose theme follows the view model's dark-mode flag and site colours.
 * deepLinkKeyFrom reads the extras NotificationHelper writes and picks either a blog post key or a
 * web view key.
 */
package com.example.physicsfundamentals

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation3.runtime.NavKey
import com.example.physicsfundamentals.data.DefaultDataRepository
import com.example.physicsfundamentals.data.auth.AuthManager
import com.example.physicsfundamentals.data.network.WordPressApi
import com.example.physicsfundamentals.data.notification.NotificationHelper
import com.example.physicsfundamentals.data.notification.NotificationSyncManager
import com.example.physicsfundamentals.theme.PhysicsFundamentalsTheme
import com.example.physicsfundamentals.ui.SharedViewModel

class MainActivity : ComponentActivity() {

    // One view model for the activity's life; it survives configuration changes.
    private val viewModel: SharedViewModel by viewModels {
        // The initializer runs only when the view model is first created, which here is the
        // fetchAppSettings call in onCreate. After a rotation the existing model is reused, and
        // the token provider keeps reading the first AuthManager.
        viewModelFactory {
            initializer {
                // One AuthManager feeds both the request token and SharedViewModel, so the token
                // follows the same currentUser the view model holds.
                val authManager = AuthManager(applicationContext)
                // A session restored from an earlier start carries its token, as a fresh sign-in does.
                WordPressApi.setSessionTokenProvider { authManager.currentUser.value?.sessionToken }
                SharedViewModel(DefaultDataRepository(applicationContext), authManager)
            }
        }
    }

    // The answer changes nothing here: without the permission the system simply hides notifications.
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs on every onCreate, rotations included.
        NotificationSyncManager.startPeriodicSync(applicationContext)
        // The update check and the feature locks read the settings this fetches.
        viewModel.fetchAppSettings()
        // Android 13 (API 33) and up asks for the notification permission at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Read on every onCreate, but MainNavigation pushes it only when the splash times out; a
        // restored stack that has passed the splash does not get it again.
        val deepLinkKey = deepLinkKeyFrom(intent)
        // A tapped system notification counts as read, as one opened from the inbox does.
        if (intent.hasExtra(NotificationHelper.EXTRA_NOTIFICATION_ID)) viewModel.markNotificationAsRead(intent.getLongExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, 0L))
        setContent {
            // Both values come from the view model, so toggling dark mode or receiving new
            // settings recomposes the theme without recreating the activity. The colour set is
            // picked by the app's own flag.
            val isDarkMode by viewModel.isDarkMode.collectAsState()
            val settings by viewModel.appSettings.collectAsState()
            PhysicsFundamentalsTheme(
                darkTheme = isDarkMode,
                config = if (isDarkMode) settings.themeColors.dark else settings.themeColors.light
            ) {
                MainNavigation(viewModel = viewModel, initialDeepLinkKey = deepLinkKey)
            }
        }
    }
}

/**
 * The key a tapped notification opens on top of Main: its post when it names one (NotificationHelper
 * writes 0 for none), else its target address in the web view. Null for a plain launch.
 */
internal fun deepLinkKeyFrom(intent: Intent?): NavKey? {
    // A null intent or one without extras gives null at once.
    val extras = intent?.extras ?: return null
    val postId = extras.getInt(NotificationHelper.EXTRA_TARGET_ID, 0)
    val targetUrl = extras.getString(NotificationHelper.EXTRA_TARGET_URL).orEmpty()
    // A positive post id wins over an address: id 42 with a url set gives BlogDetail(42), while id
    // 0 with a url gives the web view, with an empty title when the title extra is missing.
    return when {
        postId > 0 -> BlogDetail(postId)
        targetUrl.isNotBlank() -> InteractiveWebView(extras.getString(NotificationHelper.EXTRA_TITLE).orEmpty(), targetUrl)
        else -> null
    }
}
