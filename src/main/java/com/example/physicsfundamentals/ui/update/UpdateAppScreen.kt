/*
 * Displays the installed and latest versions with release notes, and lets the user leave the app
 * to fetch an update. Two flags drive everything on the screen. isUpdateAvailable switches the
 * title, the headline and whether a download button exists. isForced removes every way out. The
 * screen never dismisses itself: the BackHandler, the top-bar arrow and the Later/Back button all
 * end in the caller's onBack. Downloading hands updateUrl to the system as a view intent and
 * ignores any failure, so the screen stays as it was when nothing can open the address.
 */
package com.example.physicsfundamentals.ui.update

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.physicsfundamentals.theme.LocalAppThemeColors
import com.example.physicsfundamentals.ui.SharedViewModel

/**
 * Shows the installed and the latest version with the release notes, and a button that opens
 * updateUrl outside the app. A forced update offers no way back: neither a back button nor system
 * back leaves it.
 */
@Composable
fun UpdateAppScreen(
    latestVersion: String,
    updateUrl: String,
    releaseNotes: String,
    isForced: Boolean,
    isUpdateAvailable: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    // The view model compares the remote version against this same default.
    currentVersion: String = SharedViewModel.AppUpdateInfo().currentVersion
) {
    // The context is read during composition so the button's click lambda can start an activity
    // with it later.
    val context = LocalContext.current
    // Most surfaces take their colours from the app's own theme local. Only the back arrow uses
    // the Material primary colour.
    val themeColors = LocalAppThemeColors.current

    // Enabled in both cases, so a forced update also swallows system back.
    BackHandler { if (!isForced) onBack() }

    // The Column below applies innerPadding before verticalScroll, so scrolled content starts
    // under the top bar. The 24 dp padding added after the scroll becomes part of the scrolled
    // area.
    Scaffold(
        modifier = modifier,
        containerColor = themeColors.bodyBackground,
        topBar = {
            TopAppBar(
                title = { Text(if (isUpdateAvailable) "Update Available" else "App Version", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    if (!isForced) {
                        // The arrow exists only when the update is not forced, which matches the
                        // BackHandler guard above.
                        IconButton(onClick = onBack) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.primary)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = themeColors.cardBackground)
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The icon is decorative, so it gets no content description.
            Icon(Icons.Default.SystemUpdate, contentDescription = null, modifier = Modifier.size(64.dp), tint = themeColors.iconColor)
            Text(
                text = if (isUpdateAvailable) "A new version of Physics Fundamentals is ready" else "You are on the latest version",
                style = MaterialTheme.typography.titleMedium,
                color = themeColors.headingColor,
                fontWeight = FontWeight.Bold
            )
            // Both version strings are printed as given, with no parsing here. A value such as
            // v2.1-beta appears exactly as written.
            Text("Installed version: $currentVersion", color = themeColors.secondaryText)
            Text("Latest version: $latestVersion", color = themeColors.primaryText, fontWeight = FontWeight.SemiBold)
            // The warning shows only for a forced update, which is the same case that hides the
            // arrow and the Later button.
            if (isForced) {
                Text("This update is required to keep using the app.", color = themeColors.warningColor)
            }

            // releaseNotes is shown as plain text. An empty string leaves the card showing just
            // its heading.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = themeColors.cardBackground)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("What's new", fontWeight = FontWeight.Bold, color = themeColors.headingColor)
                    Spacer(Modifier.height(8.dp))
                    Text(releaseNotes, color = themeColors.primaryText)
                }
            }

            Spacer(Modifier.height(8.dp))
            // The download button depends only on isUpdateAvailable, not on isForced.
            if (isUpdateAvailable) {
                Button(
                    onClick = {
                        // Opened outside the app (browser or download manager).
                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the
                            // composition's context is not an Activity. Uri.parse does not
                            // validate its input, so a bad address only fails here, when no app
                            // resolves the intent.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        } catch (e: Exception) {
                            // No app can open the address.
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = themeColors.buttonBackground, contentColor = themeColors.buttonText)
                ) {
                    Text("Download Update")
                }
            }
            if (!isForced) {
                // The label changes with availability, but the action is always onBack.
                TextButton(onClick = onBack) { Text(if (isUpdateAvailable) "Later" else "Back") }
            }
        }
    }
}
