/*
 * Shows a web page full screen inside a Compose scaffold, with a top bar offering close and reload
 * and a thin progress bar beneath it. A WebView is built once in the AndroidView factory. The
 * factory wipes its cache, history and web storage, applies fixed settings, and hands a client
 * pair six JavaScript snippets plus the shared progress state. The snippets restyle the page for
 * light or dark mode, hide sign-in widgets and some controls, stretch content to full width and
 * turn most links into plain text. Progress is written by the clients, by a four-second timer per
 * url and by the reload button, and the bar hides once it reaches 100.
 */
package com.example.physicsfundamentals.ui.explore

import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.physicsfundamentals.data.model.InteractiveData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ============================================================================
// INTERACTIVE HOSTING UI ENTRY BOUNDARY
// ============================================================================

@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun InteractiveWebViewScreen(
    title: String,
    url: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Load progress as a percentage from 0 to 100. Any value below 100 keeps the bar shown, and
    // the bar draws progress / 100f, so 15 fills 0.15 of the track. Both clients (through
    // progressState), the fixed timers and the reload button all write it.
    val progressState = remember { mutableStateOf(0) }
    // Delegated view of progressState. Reads here are tracked by Compose, and writes land in the
    // same state object the clients hold, so a write from any source redraws the bar.
    var progress by progressState
    // Holds the WebView built by the factory so the reload action, which sits outside the
    // AndroidView, can reach it. It is null until the factory runs; a reload press before then
    // only resets progress and starts its timer.
    var webViewInstance by remember { mutableStateOf<WebView?>(null) }
    // Scope bound to this composable, so leaving the screen cancels any reload timer still waiting
    // and no write to progress happens after disposal.
    val coroutineScope = rememberCoroutineScope()

    // Route system back presses to the caller
    BackHandler { onBackClick() }

    // Hide the progress bar after a fixed delay
    LaunchedEffect(url) {
        // The timer does not watch page loading: after 4000 ms progress becomes 100 whatever the
        // clients last wrote, so a slow page loses its bar at four seconds. Keyed on url, a new
        // url cancels the old wait and starts a fresh one. The value is not reset to 0 on such a
        // change.
        delay(4000)
        progress = 100
    }

    // The content lambda receives the top bar's insets as innerPadding, and the Column applies
    // them so the progress bar and page start below the top bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBackClick
                    ) {
                        // Close runs onBackClick, the same callback the BackHandler uses. The
                        // button and the system back gesture therefore leave the screen the same
                        // way, and neither steps back through the page's own history.
                        Icon(Icons.Default.Close, contentDescription = "Explore", tint = Color.White)
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            progress = 15
                            coroutineScope.launch {
                                // Each press starts its own timer, and none cancels an earlier
                                // one. Example: with presses at 0 s and 3 s, the first timer sets
                                // 100 at 4 s, so the bar from the second press hides after one
                                // second; the second timer writes 100 again at 7 s.
                                delay(4000)
                                progress = 100
                            }
                            webViewInstance?.reload()
                        }
                    ) {
                        // Both action icons are tinted a fixed white, while the bar container
                        // follows colorScheme.background, so the icons keep the same color in
                        // either theme.
                        Icon(Icons.Default.Refresh, contentDescription = "Reload", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        }
    ) { innerPadding ->

        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {

            // Shown while progress is below 100. At 100 it fades out over 150 ms, and any later
            // write below 100, such as the reload's 15, fades it back in. Because it sits in the
            // Column above the Box, showing or hiding it moves the WebView down or up by its 3 dp.
            AnimatedVisibility(
                visible = progress < 100,
                enter = fadeIn(),
                exit = fadeOut(animationSpec = tween(150))
            ) {
                // The fraction is read inside a lambda. The writes in this composable are only 15
                // and 100, which map to 0.15 and 1.0 of the track.
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.fillMaxWidth().height(3.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            }

            // The Box fills the space left under the bar and gives the AndroidView a full-size
            // parent.
            Box(modifier = Modifier.fillMaxSize()) {
                // The factory runs once for this node, and update is empty. A new title or url on
                // recomposition does not reload the view, because url is read only when the
                // WebView is first built; only the LaunchedEffect timer restarts.
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {

                            // Captured first, before settings and loading, so the reload button
                            // can reach the view as soon as the factory returns. This assignment
                            // writes Compose state from inside the factory.
                            webViewInstance = this
                            // The AndroidView modifier sizes the host, and MATCH_PARENT makes the
                            // WebView fill that host.
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )

                            // These run on every new WebView, so each visit to the screen starts
                            // with no cached resources and no back stack; clearCache(true) also
                            // removes disk files. WebStorage.deleteAllData clears web storage for
                            // all origins used by the app's WebViews, not only this page's.
                            // Cookies are not cleared here.
                            clearCache(true)
                            clearHistory()
                            WebStorage.getInstance().deleteAllData()

                            // CookieManager is shared across the app, so setAcceptCookie(true)
                            // affects every WebView in the process. The third-party setting
                            // applies to this view only, so cookies set by other sites' frames or
                            // requests are refused here.
                            val cookieManager = CookieManager.getInstance()
                            cookieManager.setAcceptCookie(true)
                            cookieManager.setAcceptThirdPartyCookies(this, false)

                            settings.apply {
                                // JavaScript must be on for the injected snippets and the page's
                                // own scripts to run. DOM storage lets pages use localStorage and
                                // sessionStorage, which start empty after the deleteAllData above.
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                databaseEnabled = true

                                // A wide viewport with overview mode lays the page out at its
                                // viewport meta width and starts zoomed out to fit the screen
                                // width.
                                loadWithOverviewMode = true
                                useWideViewPort = true

                                supportZoom()
                                // Built-in zoom gives pinch-to-zoom, and turning off the display
                                // controls keeps the on-screen zoom buttons off the page.
                                builtInZoomControls = true
                                displayZoomControls = false

                                // LOAD_DEFAULT uses the HTTP cache under normal cache headers,
                                // starting from the empty cache cleared above. Mixed content is
                                // refused, so an HTTPS page cannot pull HTTP scripts, images or
                                // frames. Media may start playing without a tap.
                                cacheMode = WebSettings.LOAD_DEFAULT
                                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                mediaPlaybackRequiresUserGesture = false

                                // A fixed user agent string replaces the device's own, so the
                                // server receives the same agent whatever phone runs the app.
                                userAgentString = "Mozilla/5.0 (Linux; Android 13; SM-G998B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36"

                                // Script cannot open popups, and with multiple windows off, links
                                // that ask for a new window load in this same view. Content URIs
                                // may be read, while file URLs, and access from file URLs to other
                                // origins, are refused.
                                javaScriptCanOpenWindowsAutomatically = false
                                allowContentAccess = true
                                allowFileAccess = false
                                allowFileAccessFromFileURLs = false
                                allowUniversalAccessFromFileURLs = false
                                setSupportMultipleWindows(false)

                                // forceDark exists only from API 29, hence the version check. AUTO
                                // lets the WebView darken pages when the app is in a dark theme,
                                // alongside the snippets' own dark rules.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    forceDark = WebSettings.FORCE_DARK_AUTO
                                }
                            }

                            // Tags the root element with the current light/dark profile
                            val themeArmorScript = ("(function() {\n" +
                                    "    function enforceActiveThemeArmor() {\n" +
                                    "        var isDark = window.matchMedia && window.matchMedia('(prefers-color-scheme: dark)').matches;\n" +
                                    "        var root = document.documentElement;\n" +
                                    "        \n" +
                                    "        if (isDark) {\n" +
                                    "            root.classList.remove('app-light-profile');\n" +
                                    "            root.classList.add('app-dark-profile');\n" +
                                    "        } else {\n" +
                                    "            root.classList.remove('app-dark-profile');\n" +
                                    "            root.classList.add('app-light-profile');\n" +
                                    "        }\n" +
                                    "    }\n" +
                                    "    enforceActiveThemeArmor();\n" +
                                    "    if(window.matchMedia) {\n" +
                                    "        window.matchMedia('(prefers-color-scheme: dark)').addEventListener('change', enforceActiveThemeArmor);\n" +
                                    "    }\n" +
                                    "})();").replace("\n", " ")

                            // Heading specific color overrides combined with background neutrality
                            val headingThemeScript = ("(function() {\n" +
                                    "    var styleTheme = document.createElement('style');\n" +
                                    "    styleTheme.id = 'physics-app-core-theme-heading-sync';\n" +
                                    "    styleTheme.innerHTML = `\n" +
                                    "        /* --- GLOBAL BASE LAYOUT --- */\n" +
                                    "        p, li, span, div, body, html { line-height: 1.8 !important; word-break: break-word !important; }\n" +
                                    "        \n" +
                                    "        /* --- PURE SYSTEM DARK MODE RULE WITH PREVIOUS HEADING COLORS --- */\n" +
                                    "        @media (prefers-color-scheme: dark) {\n" +
                                    "            html, body, .site-content, main, article, .entry-content, .elementor, .elementor-section, .elementor-container, .elementor-widget-container { \n" +
                                    "                background: #000000 !important; \n" +
                                    "                background-color: #000000 !important; \n" +
                                    "            }\n" +
                                    "            p, li, span, div, code, pre, .elementor-text-editor, .elementor-text-editor *, .elementor-widget-container, .elementor-widget-container * { \n" +
                                    "                color: #FFFFFF !important; \n" +
                                    "            }\n" +
                                    "            h1, .entry-title, h1 * { color: #00F0FF !important; font-size: 24px !important; border-bottom: 1px solid #2D244E !important; padding-bottom: 8px !important; font-weight: 700 !important; }\n" +
                                    "            h2, h2 * { color: #00F0FF !important; font-size: 21px !important; font-weight: 700 !important; margin-top: 24px !important; }\n" +
                                    "            h3, h3 * { color: #00F0FF !important; font-size: 19px !important; font-weight: 600 !important; margin-top: 20px !important; }\n" +
                                    "            h4, h4 * { color: #00F0FF !important; font-size: 17px !important; font-weight: 600 !important; }\n" +
                                    "            h5, h5 * { color: #00F0FF !important; font-size: 15px !important; font-weight: 500 !important; }\n" +
                                    "            h6, h6 * { color: #FFFFFF !important; font-size: 14px !important; font-weight: 500 !important; }\n" +
                                    "        }\n" +
                                    "\n" +
                                    "        /* --- PURE SYSTEM LIGHT MODE RULE WITH PREVIOUS HEADING COLORS --- */\n" +
                                    "        @media (prefers-color-scheme: light) {\n" +
                                    "            html, body, .site-content, main, article, .entry-content, .elementor, .elementor-section, .elementor-container, .elementor-widget-container { \n" +
                                    "                background: #FFFFFF !important; \n" +
                                    "                background-color: #FFFFFF !important; \n" +
                                    "            }\n" +
                                    "            p, li, span, div, code, pre, .elementor-text-editor, .elementor-text-editor *, .elementor-widget-container, .elementor-widget-container * { \n" +
                                    "                color: #1E293B !important; \n" +
                                    "            }\n" +
                                    "            h1, .entry-title, h1 * { color: #4C1D95 !important; font-size: 24px !important; border-bottom: 1px solid #E2E8F0 !important; padding-bottom: 8px !important; font-weight: 700 !important; }\n" +
                                    "            h2, h2 * { color: #6D28D9 !important; font-size: 21px !important; font-weight: 700 !important; margin-top: 24px !important; }\n" +
                                    "            h3, h3 * { color: #7C3AED !important; font-size: 19px !important; font-weight: 600 !important; margin-top: 20px !important; }\n" +
                                    "            h4, h4 * { color: #8B5CF6 !important; font-size: 17px !important; font-weight: 600 !important; }\n" +
                                    "            h5, h5 * { color: #A78BFA !important; font-size: 15px !important; font-weight: 500 !important; }\n" +
                                    "            h6, h6 * { color: #1E1B4B !important; font-size: 14px !important; font-weight: 500 !important; }\n" +
                                    "        }\n" +
                                    "\n" +
                                    "        /* Neutralize all embedded raw links always */\n" +
                                    "        a, span.deactivated-link { text-decoration: none !important; cursor: default !important; pointer-events: none !important; color: inherit !important; }\n" +
                                    "    `;\n" +
                                    "    \n" +
                                    "    var oldArmor = document.getElementById('physics-app-core-theme-heading-sync');\n" +
                                    "    if (oldArmor) { oldArmor.remove(); }\n" +
                                    "    document.head.appendChild(styleTheme);\n" +
                                    "})();").replace("\n", " ")

                            // DOM traversal hook for inline styles & Color Hierarchy enforcement
                            val recolorScript = ("(function() {\n" +
                                    "    function forceRecolorDOM() {\n" +
                                    "        var isDark = window.matchMedia && window.matchMedia('(prefers-color-scheme: dark)').matches;\n" +
                                    "        \n" +
                                    "        /* Target all structural content containers and force background colors */\n" +
                                    "        var containers = document.querySelectorAll('html, body, #page, #content, .site-content, main, article, .entry-content, .elementor, .elementor-section, .elementor-container, .elementor-widget-container');\n" +
                                    "        containers.forEach(function(el) {\n" +
                                    "            el.style.setProperty('background', isDark ? '#000000' : '#FFFFFF', 'important');\n" +
                                    "            el.style.setProperty('background-color', isDark ? '#000000' : '#FFFFFF', 'important');\n" +
                                    "        });\n" +
                                    "\n" +
                                    "        /* Target all body text nodes and elements to enforce precise text color */\n" +
                                    "        var textNodes = document.querySelectorAll('p, li, span, div, code, pre, .elementor-text-editor, .elementor-text-editor *');\n" +
                                    "        textNodes.forEach(function(el) {\n" +
                                    "            /* Ensure we don't accidentally target headers or headings here */\n" +
                                    "            if (!/H1|H2|H3|H4|H5|H6/i.test(el.tagName)) {\n" +
                                    "                el.style.setProperty('color', isDark ? '#FFFFFF' : '#1E293B', 'important');\n" +
                                    "            }\n" +
                                    "        });\n" +
                                    "\n" +
                                    "        /* Target headings precisely and enforce the user's specific color hierarchy */\n" +
                                    "        document.querySelectorAll('h1, .entry-title, h1 *').forEach(function(el) { el.style.setProperty('color', isDark ? '#00F0FF' : '#4C1D95', 'important'); el.style.setProperty('font-size', '24px', 'important'); });\n" +
                                    "        document.querySelectorAll('h2, h2 *').forEach(function(el) { el.style.setProperty('color', isDark ? '#00F0FF' : '#6D28D9', 'important'); el.style.setProperty('font-size', '21px', 'important'); });\n" +
                                    "        document.querySelectorAll('h3, h3 *').forEach(function(el) { el.style.setProperty('color', isDark ? '#00F0FF' : '#7C3AED', 'important'); el.style.setProperty('font-size', '19px', 'important'); });\n" +
                                    "        document.querySelectorAll('h4, h4 *').forEach(function(el) { el.style.setProperty('color', isDark ? '#00F0FF' : '#8B5CF6', 'important'); el.style.setProperty('font-size', '17px', 'important'); });\n" +
                                    "        document.querySelectorAll('h5, h5 *').forEach(function(el) { el.style.setProperty('color', isDark ? '#00F0FF' : '#A78BFA', 'important'); el.style.setProperty('font-size', '15px', 'important'); });\n" +
                                    "        document.querySelectorAll('h6, h6 *').forEach(function(el) { el.style.setProperty('color', isDark ? '#FFFFFF' : '#1E1B4B', 'important'); el.style.setProperty('font-size', '14px', 'important'); });\n" +
                                    "\n" +
                                    "        /* Disable links */\n" +
                                    "        document.querySelectorAll('a').forEach(function(el) {\n" +
                                    "            el.style.setProperty('text-decoration', 'none', 'important');\n" +
                                    "            el.style.setProperty('cursor', 'default', 'important');\n" +
                                    "            el.style.setProperty('pointer-events', 'none', 'important');\n" +
                                    "            el.style.setProperty('color', 'inherit', 'important');\n" +
                                    "        });\n" +
                                    "    }\n" +
                                    "\n" +
                                    "    /* Run immediately and establish continuous observer loop to defeat dynamic re-renders */\n" +
                                    "    forceRecolorDOM();\n" +
                                    "    var targetNode = document.body || document.documentElement;\n" +
                                    "    if (targetNode) {\n" +
                                    "        var observer = new MutationObserver(forceRecolorDOM);\n" +
                                    "        observer.observe(targetNode, { childList: true, subtree: true, attributes: true, attributeFilter: ['style', 'class'] });\n" +
                                    "    }\n" +
                                    "\n" +
                                    "    if(window.matchMedia) {\n" +
                                    "        window.matchMedia('(prefers-color-scheme: dark)').addEventListener('change', forceRecolorDOM);\n" +
                                    "    }\n" +
                                    "})();").replace("\n", " ")

                            // Hides sign-in and account widgets in two ways: an appended
                            // stylesheet that collapses matching elements, and wipeAuthWidgets,
                            // which removes them from the DOM. The stylesheet matches more
                            // selectors than the removal list, so profile, login and register
                            // classes and links to login or register paths are only hidden, not
                            // removed. Removal repeats on body child changes and on a 20 ms
                            // interval that stops once the counter passes 300, after 301 runs or
                            // about six seconds. If body is missing when the snippet runs, only
                            // the stylesheet and the interval act.
                            val authWipeScript = ("(function() {\n" +
                                    "    var style = document.createElement('style');\n" +
                                    "    style.id = 'physics-app-ironclad-auth-wipe';\n" +
                                    "    style.innerHTML = '#pam-floating-auth-widget, .pam-floating-auth-container, .pam-auth-capsule, .pam-guest-capsule, .pam-logged-in-capsule, #pam-floating-auth-styles, [class*=\"pam-floating-auth\"], [id*=\"pam-floating-auth\"], [class*=\"pam-auth-capsule\"], [class*=\"pam-auth-link\"], [class*=\"pam-user-profile\"], [class*=\"pam-login\"], [class*=\"pam-register\"], a[href*=\"physics-login\"], a[href*=\"physics-register\"], a[href*=\"physics-profile\"], a[href*=\"/login\"], a[href*=\"/register\"] { display: none !important; height: 0 !important; max-height: 0 !important; width: 0 !important; max-width: 0 !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; position: absolute !important; top: -9999px !important; left: -9999px !important; clip: rect(0,0,0,0) !important; }';\n" +
                                    "    var target = document.head || document.documentElement || document.body;\n" +
                                    "    if (target) { target.appendChild(style); }\n" +
                                    "    \n" +
                                    "    function wipeAuthWidgets() {\n" +
                                    "        var authElements = document.querySelectorAll('#pam-floating-auth-widget, .pam-floating-auth-container, .pam-auth-capsule, .pam-guest-capsule, .pam-logged-in-capsule, #pam-floating-auth-styles, [class*=\"pam-floating-auth\"], [id*=\"pam-floating-auth\"], [class*=\"pam-auth-capsule\"], [class*=\"pam-auth-link\"], a[href*=\"physics-login\"], a[href*=\"physics-register\"], a[href*=\"physics-profile\"]');\n" +
                                    "        authElements.forEach(function(el) {\n" +
                                    "            el.style.setProperty('display', 'none', 'important');\n" +
                                    "            el.style.setProperty('visibility', 'hidden', 'important');\n" +
                                    "            try { el.remove(); } catch(e){}\n" +
                                    "        });\n" +
                                    "    }\n" +
                                    "    wipeAuthWidgets();\n" +
                                    "    var observer = new MutationObserver(wipeAuthWidgets);\n" +
                                    "    if (document.body) {\n" +
                                    "        observer.observe(document.body, { childList: true, subtree: true });\n" +
                                    "    }\n" +
                                    "    var wipeIntervalCounter = 0;\n" +
                                    "    var wipeIntervalTimer = setInterval(function() {\n" +
                                    "        wipeAuthWidgets();\n" +
                                    "        wipeIntervalCounter++;\n" +
                                    "        if (wipeIntervalCounter > 300) { clearInterval(wipeIntervalTimer); }\n" +
                                    "    }, 20);\n" +
                                    "})();").replace("\n", " ")

                            // The stylesheet forces containers and embeds to full width with zero
                            // margin and padding, and sets the body background to #120E1E.
                            // cleanAndStretch removes the innermost button, a, div, span, p or
                            // label whose text contains the word "Light Mode", "Dark Mode",
                            // "Share" or "Embed Code", ignoring case; the wrappers around such a
                            // control stay.
                            val layoutScript = ("(function() {\n" +
                                    "    var style = document.createElement('style');\n" +
                                    "    style.innerHTML = 'html, body, #page, #content, .site-content, main, article, .entry-content, .elementor, .elementor-section, .elementor-container, iframe, canvas, object, embed { width: 100% !important; max-width: 100% !important; min-width: 100% !important; margin: 0 !important; padding: 0 !important; box-sizing: border-box !important; left: 0 !important; right: 0 !important; } .ast-container, .container { width: 100% !important; max-width: 100% !important; padding: 0 !important; margin: 0 !important; } body { overflow-x: hidden !important; background-color: #120E1E !important; } #pam-floating-auth-widget, .pam-floating-auth-container, .pam-auth-capsule, #pam-floating-auth-styles { display: none !important; height: 0 !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; }';\n" +
                                    "    if (document.head) { document.head.appendChild(style); } else if (document.documentElement) { document.documentElement.appendChild(style); }\n" +
                                    "\n" +
                                    "    function hasControlText(el) { return /\\b(Light Mode|Dark Mode|Share|Embed Code)\\b/i.test(el.textContent || el.innerText); }\n" +
                                    "    function cleanAndStretch() {\n" +
                                    "        var elements = document.querySelectorAll('button, a, div, span, p, label');\n" +
                                    "        elements.forEach(function(el) {\n" +
                                    "            if (hasControlText(el) && !Array.prototype.some.call(el.querySelectorAll('button, a, div, span, p, label'), hasControlText)) { el.remove(); }\n" +
                                    "            if (el.id === 'pam-floating-auth-widget' || el.classList.contains('pam-floating-auth-container') || el.classList.contains('pam-auth-capsule') || el.classList.contains('pam-guest-capsule')) {\n" +
                                    "                el.remove();\n" +
                                    "            }\n" +
                                    "        });\n" +
                                    "        var targets = document.querySelectorAll('.elementor-container, .elementor-row, iframe, canvas');\n" +
                                    "        targets.forEach(function(c) {\n" +
                                    "            c.style.setProperty('width', '100%', 'important');\n" +
                                    "            c.style.setProperty('max-width', '100%', 'important');\n" +
                                    "            c.style.setProperty('margin', '0px', 'important');\n" +
                                    "            c.style.setProperty('padding', '0px', 'important');\n" +
                                    "        });\n" +
                                    "    }\n" +
                                    "    cleanAndStretch();\n" +
                                    "    var observer = new MutationObserver(cleanAndStretch);\n" +
                                    "    if (document.body) {\n" +
                                    "        observer.observe(document.body, { childList: true, subtree: true, attributes: true, attributeFilter: ['style', 'class'] });\n" +
                                    "    }\n" +
                                    "})();").replace("\n", " ")

                            // Replaces each anchor whose class and id both lack pq- with a span
                            // holding the same inner HTML. The text stays, but the anchor's href,
                            // classes and listeners are dropped. Anchors are kept when their href
                            // contains simulator, calculator, game or quiz, or starts with # or
                            // javascript:. An anchor with no href reads as '' and is replaced. The
                            // span gets inline white text without the important flag; if
                            // recolorScript is active, the child change re-runs it and its
                            // important span color replaces the white. The body observer repeats
                            // this for anchors added later.
                            val linkScript = ("(function() {\n" +
                                    "    function stripAllHyperlinks() {\n" +
                                    "        var anchors = document.querySelectorAll('a:not([class*=\"pq-\"]):not([id*=\"pq-\"])');\n" +
                                    "        anchors.forEach(function(a) {\n" +
                                    "            var href = a.getAttribute('href') || '';\n" +
                                    "            if (href.includes('simulator') || href.includes('calculator') || href.includes('game') || href.includes('quiz') || href.startsWith('#') || href.startsWith('javascript:')) {\n" +
                                    "                return;\n" +
                                    "            }\n" +
                                    "            var span = document.createElement('span');\n" +
                                    "            span.innerHTML = a.innerHTML;\n" +
                                    "            span.style.color = '#FFFFFF';\n" +
                                    "            span.style.textDecoration = 'none';\n" +
                                    "            span.style.cursor = 'default';\n" +
                                    "            span.style.pointerEvents = 'none';\n" +
                                    "            if (a.parentNode) {\n" +
                                    "                a.parentNode.replaceChild(span, a);\n" +
                                    "            }\n" +
                                    "        });\n" +
                                    "    }\n" +
                                    "    stripAllHyperlinks();\n" +
                                    "    var observer = new MutationObserver(function(mutations) {\n" +
                                    "        stripAllHyperlinks();\n" +
                                    "    });\n" +
                                    "    if (document.body) {\n" +
                                    "        observer.observe(document.body, { childList: true, subtree: true });\n" +
                                    "    }\n" +
                                    "})();").replace("\n", " ")

                            // The scripts are handed to the clients along with the progress state,
                            // which both write. themeArmorScript tags the root with
                            // app-dark-profile or app-light-profile and re-tags it when
                            // prefers-color-scheme changes. headingThemeScript removes its earlier
                            // style element by id before appending a new one, so repeated
                            // injection leaves one copy. recolorScript sets inline !important
                            // colors and sizes, and re-runs on child changes and style or class
                            // changes. The newline-to-space replace turns the theme and heading
                            // scripts into single lines; CSS inside the template literal treats
                            // the spaces like newlines.
                            webViewClient = InteractiveWebViewClient(headingThemeScript, themeArmorScript, recolorScript, authWipeScript, layoutScript, linkScript, progressState)
                            // The chrome client gets five of the six snippets, leaving out
                            // authWipeScript, together with the same progressState instance the
                            // web client holds.
                            webChromeClient = ProgressChromeClient(headingThemeScript, themeArmorScript, recolorScript, layoutScript, linkScript, progressState)

                            // A hardware layer draws the WebView through an offscreen GPU texture;
                            // null means no extra Paint is applied to the layer.
                            setLayerType(View.LAYER_TYPE_HARDWARE, null)

                            // The launch url passes through InteractiveData.sanitizeLaunchUrl
                            // first, so the quiz check and the timestamp work on its result rather
                            // than on the raw url.
                            var finalUrl = InteractiveData.sanitizeLaunchUrl(url)

                            // Append a timestamp to quiz URLs so each launch bypasses cached copies
                            if (finalUrl.contains("quiz") && !finalUrl.contains("_t=")) {
                                // contains("quiz") matches anywhere in the string, including host
                                // or query. A URL that already holds _t= is left alone, so it
                                // never gets a second timestamp. The separator test looks for any
                                // ?: a URL with no query gains ?_t=, and one with a query gains
                                // &_t=.
                                val separator = if (finalUrl.contains("?")) "&_t=" else "?_t="
                                // Example: with currentTimeMillis returning 1234, a URL ending in
                                // quiz?level=2 becomes quiz?level=2&_t=1234. A new millisecond
                                // value on each launch gives each load a different URL.
                                finalUrl = finalUrl + separator + System.currentTimeMillis()
                            }

                            // Loading runs last, after the clients, the settings and the timestamp
                            // are in place, so the first load already goes through both clients
                            // with their scripts and progress state.
                            loadUrl(finalUrl)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = {},
                    // Leaving the screen frees the page, its scripts and its renderer.
                    onRelease = { it.destroy() }
                )
            }
        }
    }
}
