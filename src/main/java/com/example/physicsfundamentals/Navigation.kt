/*
 * Builds the app's back stack and maps each key to its screen. The stack begins with Splash; its
 * timeout swaps it for either the update screen or Main plus an optional deep-link key. Each entry
 * wires its screen's callbacks to push or pop keys, reading update and sign-in state from the
 * shared view model. Lab web views pass through a lock check that can show a sign-in barrier
 * instead of the page.
 */
package com.example.physicsfundamentals

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay

import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.auth.AuthDialog
import com.example.physicsfundamentals.ui.blog.BlogDetailScreen
import com.example.physicsfundamentals.ui.explore.InteractiveWebViewScreen
import com.example.physicsfundamentals.ui.explore.LockedInteractiveBarrier
import com.example.physicsfundamentals.ui.legal.LegalDetailScreen
import com.example.physicsfundamentals.ui.main.MainScreen
import com.example.physicsfundamentals.ui.splash.SplashScreen
import com.example.physicsfundamentals.ui.update.UpdateAppScreen

/**
 * initialDeepLinkKey matters only while Splash is on the stack; a key that arrives after the
 * timeout is never pushed.
 */
@Composable
fun MainNavigation(viewModel: SharedViewModel, initialDeepLinkKey: NavKey? = null) {
    // The stack always starts with Splash alone. The Splash entry replaces itself once its timeout
    // fires.
    val stack = rememberNavBackStack(Splash)
    // Collected at the top so a new value recomposes the whole function and rebuilds the
    // remembered lambdas keyed on it, in both the splash and Main entries.
    val updateInfo by viewModel.appUpdateInfo.collectAsState()

    // removeLastOrNull returns null on an empty stack instead of throwing. The trailing Unit makes
    // the lambda return Unit rather than the popped key.
    val onBack = remember(stack) { { stack.removeLastOrNull(); Unit } }

    // The provider picks the block by the key's class; each block runs when its key is shown and
    // reads the key's fields as arguments.
    val entryProvider = entryProvider {

        // ── Splash ────────────────────────────────────────────────────────
        entry<Splash> {
            // Keyed on updateInfo so the timeout reads the update state collected at the latest
            // recomposition, not the state captured when the splash first appeared.
            val onTimeout = remember(stack, updateInfo, initialDeepLinkKey) {
                {
                    // Splash is popped before anything is pushed, so back from Main or the update
                    // screen never returns to the splash.
                    stack.removeLastOrNull()
                    // Worked case: an available update gives the stack [UpdateApp] whether or not
                    // it is forced; no update and a deep link to post 42 gives [Main,
                    // BlogDetail(42)].
                    if (updateInfo.isUpdateAvailable) {
                        stack.add(UpdateApp(
                            latestVersion = updateInfo.latestVersion,
                            updateUrl = updateInfo.updateUrl,
                            releaseNotes = updateInfo.releaseNotes,
                            isForced = updateInfo.isForced,
                            isUpdateAvailable = updateInfo.isUpdateAvailable
                        ))
                    } else {
                        stack.add(Main)
                        // The deep-link key goes on top of Main, so back from it lands on Main. It
                        // is pushed only when no update is shown.
                        initialDeepLinkKey?.let { stack.add(it) }
                    }
                    Unit
                }
            }
            SplashScreen(onSplashComplete = onTimeout, modifier = Modifier.fillMaxSize())
        }

        // ── App Update ────────────────────────────────────────────────────
        entry<UpdateApp> { key ->
            val onUpdateBack = remember(stack) {
                { stack.removeLastOrNull(); if (stack.isEmpty()) stack.add(Main); Unit }
            }
            // onUpdateBack swaps this screen for Main when, after the splash, it is the only key on
            // the stack; opened from Main it only pops.
            UpdateAppScreen(
                latestVersion = key.latestVersion,
                updateUrl = key.updateUrl,
                releaseNotes = key.releaseNotes,
                isForced = key.isForced,
                isUpdateAvailable = key.isUpdateAvailable,
                onBack = onUpdateBack,
                modifier = Modifier.fillMaxSize()
            )
        }

        // ── Main ──────────────────────────────────────────────────────────
        entry<Main> {
            // The navigation lambdas are remembered on stack alone, so the same lambda instances
            // are passed on each recomposition.
            val onOpenBlog = remember(stack) { { postId: Int -> stack.add(BlogDetail(postId)); Unit } }
            // The lab-module launch is tracked before the web view key is pushed.
            val onOpenWebView = remember(viewModel, stack) { { title: String, url: String -> viewModel.trackLabModuleLaunch(url); stack.add(InteractiveWebView(title, url)); Unit } }
            val onOpenLegal = remember(stack) { { slug: String, title: String -> stack.add(LegalDetail(slug, title)); Unit } }
            // Keyed on updateInfo so the pushed UpdateApp key carries the current update fields.
            val onUpdate = remember(stack, updateInfo) {
                { stack.add(UpdateApp(
                    latestVersion = updateInfo.latestVersion,
                    updateUrl = updateInfo.updateUrl,
                    releaseNotes = updateInfo.releaseNotes,
                    isForced = updateInfo.isForced,
                    isUpdateAvailable = updateInfo.isUpdateAvailable
                )); Unit }
            }
            // MainScreen receives the view model itself as well as the callbacks, so it reads
            // state directly while every move to another screen goes through the stack here.
            MainScreen(
                viewModel = viewModel,
                onPostClick = onOpenBlog,
                onInteractiveClick = onOpenWebView,
                onLegalClick = onOpenLegal,
                onUpdateAppClick = onUpdate,
                modifier = Modifier.fillMaxSize()
            )
        }

        // ── Blog Detail ───────────────────────────────────────────────────
        entry<BlogDetail> { key ->
            val onBlogBack = remember(stack) { { stack.removeLastOrNull(); Unit } }
            // Opening a post from a post pushes another BlogDetail, so back unwinds one post at a
            // time.
            val onOpenBlog = remember(stack) { { postId: Int -> stack.add(BlogDetail(postId)); Unit } }
            // These are the same pushes Main uses, so a legal page or lab opened from a post
            // stacks above it and is tracked the same way.
            val onOpenLegal = remember(stack) { { slug: String, title: String -> stack.add(LegalDetail(slug, title)); Unit } }
            val onOpenWebView = remember(viewModel, stack) { { title: String, url: String -> viewModel.trackLabModuleLaunch(url); stack.add(InteractiveWebView(title, url)); Unit } }

            BlogDetailScreen(
                postId = key.postId,
                viewModel = viewModel,
                onBackClick = onBlogBack,
                onNavigateToPost = onOpenBlog,
                onNavigateToLegal = onOpenLegal,
                onNavigateToInteractive = onOpenWebView,
                modifier = Modifier.fillMaxSize()
            )
        }

        // ── Legal Detail ──────────────────────────────────────────────────
        entry<LegalDetail> { key ->
            val onLegalBack = remember(stack) { { stack.removeLastOrNull(); Unit } }
            // A legal page may open another legal page, a post or a lab; each push stacks on top,
            // so back returns here.
            val onOpenLegal = remember(stack) { { slug: String, title: String -> stack.add(LegalDetail(slug, title)); Unit } }
            val onOpenBlog = remember(stack) { { postId: Int -> stack.add(BlogDetail(postId)); Unit } }
            val onOpenWebView = remember(viewModel, stack) { { title: String, url: String -> viewModel.trackLabModuleLaunch(url); stack.add(InteractiveWebView(title, url)); Unit } }

            LegalDetailScreen(
                slug = key.slug,
                title = key.title,
                model = viewModel,
                onBack = onLegalBack,
                onOpenLegal = onOpenLegal,
                onOpenBlog = onOpenBlog,
                onOpenWebView = onOpenWebView,
                modifier = Modifier.fillMaxSize()
            )
        }

        // ── Interactive Web View ──────────────────────────────────────────
        entry<InteractiveWebView> { key ->
            val onWebBack = remember(stack) { { stack.removeLastOrNull(); Unit } }
            // Collected here so signing in recomposes this entry and the remember below recomputes
            // the lock with the new login state.
            val isLoggedIn by viewModel.isLoggedIn.collectAsState()
            val settings by viewModel.appSettings.collectAsState()
            // Whether the sign-in dialog shows over the barrier; only the barrier's sign-in button
            // sets it.
            var showAuthDialog by remember { mutableStateOf(false) }
            // Every lab opening passes here. The kind is read from the address's path; a guest meets
            // the lock of a kind the site locks, and signing in lifts it at once.
            val kind = listOf("simulator", "game", "calculator").firstOrNull { key.url.contains("/$it/") }.orEmpty()
            // Worked case: a url containing "/game/" gives kind "game", while one naming none of
            // the three paths gives an empty kind, which isFeatureLocked receives as is. The lock
            // is recomputed only when the kind, settings or login state change.
            val isLocked = remember(kind, settings, isLoggedIn) { viewModel.isFeatureLocked(kind, settings) }
            if (showAuthDialog) {
                // Dismiss and success both just hide the dialog; after a sign-in, the change in
                // isLoggedIn is what lifts the barrier.
                AuthDialog(viewModel = viewModel, onDismiss = { showAuthDialog = false }, onLoginSuccess = { showAuthDialog = false })
            }
            if (isLocked) {
                // The barrier's title is the kind capitalised and pluralised, so "calculator"
                // gives "Calculators".
                LockedInteractiveBarrier(
                    featureName = kind.replaceFirstChar { it.uppercase() } + "s",
                    onSignInClick = { showAuthDialog = true },
                    modifier = Modifier.background(MaterialTheme.colorScheme.background)
                )
                // Leaving the entry here means a locked lab's page is never loaded.
                return@entry
            }
            // Back pops only this key, returning to whichever screen opened the lab.
            InteractiveWebViewScreen(
                title = key.title,
                url = key.url,
                onBackClick = onWebBack,
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    // NavDisplay shows the last key on the stack. System back calls onBack, which pops that key.
    NavDisplay(
        backStack = stack,
        onBack = onBack,
        entryProvider = entryProvider
    )
}
