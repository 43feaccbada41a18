/*
 * Controls navigation inside an in-app WebView and reshapes each loaded page of the configured
 * site by injecting JavaScript and CSS at three points of the page lifecycle. Both
 * shouldOverrideUrlLoading overloads pass every link through one host check, so pages on the
 * site's own host load in place, while other hosts, URIs without a host and the bare quiz page are
 * not loaded by the WebView. onPageStarted, onPageCommitVisible and onPageFinished each send
 * constructor-supplied scripts and inline style blocks through loadUrl with javascript: URLs, in a
 * fixed order in which later style elements win ties. onPageFinished also writes the shared
 * progress state and, on quiz URLs, adds nonce-retry and auto-start scripts.
 */
package com.example.physicsfundamentals.ui.explore

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.example.physicsfundamentals.data.network.WordPressApi
import java.util.Locale

// ==========================================================
// CONTROLLED WEBVIEW CLIENT WITH SMART URL FILTERING
// ==========================================================
class InteractiveWebViewClient(
    private val headingThemeScript: String,
    private val themeArmorScript: String,
    private val recolorScript: String,
    private val authWipeScript: String,
    private val layoutScript: String,
    private val linkScript: String,
    private val progress: MutableState<Int>
) : WebViewClient() {

    /**
     * Produces the value that both shouldOverrideUrlLoading overloads hand back to the WebView.
     * False lets the WebView load the URL itself; true cancels that navigation, and nothing else
     * in this class acts on the URL afterwards. The decision is made in three stages: first the
     * scheme prefix, then the parsed host compared with the host of WordPressApi.siteUrl(), and,
     * only for that host, the ending of the URL string.
     */
    private fun handleInteractiveUrl(targetUrl: String): Boolean {
        // These are plain, case-sensitive string prefix tests made before any parsing. So a data:
        // image, a blob: download or 'about:blank' followed by anything always loads in place. An
        // upper-case 'DATA:' instead falls through to the host test below.
        if (targetUrl.startsWith("data:") || targetUrl.startsWith("blob:") ||
            targetUrl.startsWith("about:blank") || targetUrl.startsWith("javascript:")) {
            // False means the WebView handles these URLs itself, without a host comparison.
            return false
        }
        
        // Any exception from parsing becomes null, so the next line treats an unparseable string
        // like a URL that has no host.
        val parsedUri = try { Uri.parse(targetUrl) } catch (e: Exception) { null }
        val host = parsedUri?.host?.lowercase(Locale.ROOT) ?: return true

        // Only the bare quiz page (without a preselected category) is blocked on the own site,
        // whose host comes from the site address setting.
        val siteHost = Uri.parse(WordPressApi.siteUrl()).host?.lowercase(Locale.ROOT)
        return if (host == siteHost || host.endsWith(".$siteHost")) {
            // The test runs on the whole URL string, not on the parsed path, so a query or
            // fragment defeats it. For example, '…/quiz/' and '…/quiz' count as the base page.
            // '…/quiz/?pq_category=Optics' ends in neither, so it gets false from this method and
            // loads normally.
            val isQuizBase = targetUrl.endsWith("/quiz/") || targetUrl.endsWith("/quiz")
            // Both conditions must hold for true. In practice the 'pq_category' test only matters
            // when the category text sits in the path itself, because a query string already fails
            // the ending test above. A quiz URL that is allowed through reaches onPageFinished,
            // and there the URL gate adds the quiz healer and prefill scripts.
            isQuizBase && !targetUrl.contains("pq_category")
        } else {
            // Every host other than the site host or its subdomains returns true, so off-site
            // pages never open inside this WebView.
            true
        }
    }

    /**
     * This older overload receives a bare string. It shares handleInteractiveUrl with the
     * request-based overload, so the decision is the same whichever overload the platform calls.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // A null URL is treated like a blocked one: true cancels the navigation, so the WebView
        // does not try to load an empty target.
        val targetUrl = url ?: return true
        // The result passes straight through, with no extra conditions added in this overload.
        return handleInteractiveUrl(targetUrl)
    }

    /**
     * This request-based overload is the one newer platform versions call. The request's URI is
     * turned back into a string, so the same prefix, host and ending tests apply unchanged. A null
     * request, or a request with no URL, returns true.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Uri.toString gives the string form, and the endsWith and contains tests in
        // handleInteractiveUrl compare against that string.
        val targetUrl = request?.url?.toString() ?: return true
        // For the same URL string, the result is identical to that of the deprecated overload.
        return handleInteractiveUrl(targetUrl)
    }

    /**
     * This is the first of the three lifecycle hooks, so the scripts here run against a document
     * that has only begun loading. For that reason most inline blocks append to document.head,
     * fall back to documentElement and then to body, and skip appending when none of them exists
     * yet. The calls are issued in source order. Style elements appended later win ties with
     * earlier ones that have the same specificity and !important, so the general theme block comes
     * before the narrower sweep, quiz and overflow blocks, and those can override it.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // The base implementation runs before any script is sent.
        super.onPageStarted(view, url, favicon)

        // Hides the site header/footer and applies the app's dark theme
        val ultraLightStyleInjection = ("(function() {\n" +
                "    var styleClean = document.createElement('style');\n" +
                "    styleClean.innerHTML = 'header, .site-header, #masthead, .ast-mobile-header-wrap, footer, .site-footer, #colophon, .hfe-footer, .mobile-dock, .scroll-to-top, [class*=\"bottom-nav\"], [class*=\"footer-bar\"], [id*=\"whatsapp\"], #pam-floating-auth-widget, .pam-floating-auth-container, .pam-auth-capsule, #pam-floating-auth-styles { display: none !important; height: 0 !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; }';\n" +
                "    document.head.appendChild(styleClean);\n" +
                "\n" +
                "    var styleAppUI = document.createElement('style');\n" +
                "    styleAppUI.innerHTML = 'html, body, #page, #content, .site-content, main, article, .elementor { background: #120E1E !important; background-color: #120E1E !important; color: #FFFFFF !important; font-family: \"Segoe UI\", Roboto, Helvetica, Arial, sans-serif !important; font-size: 15px !important; line-height: 1.8 !important; margin: 0 !important; padding: 20px !important; } h1, h2, h3, h4, .entry-title, strong { color: #00F0FF !important; font-weight: bold !important; margin-top: 24px !important; margin-bottom: 12px !important; line-height: 1.4 !important; } h1 { font-size: 24px !important; border-bottom: 1px solid #2D244E !important; padding-bottom: 10px !important; } h2 { font-size: 19px !important; } ul, ol { padding-left: 20px !important; margin-bottom: 16px !important; } li { margin-bottom: 8px !important; color: #E2E8F0 !important; } p { margin-bottom: 16px !important; color: #E2E8F0 !important; text-align: justify !important; } a { color: #00F0FF !important; text-decoration: none !important; font-weight: 600 !important; }';\n" +
                "    document.head.appendChild(styleAppUI);\n" +
                "})();").replace("\n", " ")

        // Pre-Load Style & Auth Engines at the earliest possible point
        view?.loadUrl("javascript:$headingThemeScript")
        // The constructor scripts are appended to 'javascript:' exactly as they were passed in. No
        // newline replacement is applied to them, unlike the inline blocks built in this class.
        // Over one page load, headingThemeScript, themeArmorScript, recolorScript, authWipeScript
        // and layoutScript are each sent three times, and linkScript twice.
        view?.loadUrl("javascript:$themeArmorScript")
        // Because every constructor script runs several times per load, any element, listener or
        // timer it creates is created again on each run unless the script itself guards against
        // that. The inline blocks here, for example, append a new style element every time they
        // run.
        view?.loadUrl("javascript:$recolorScript")
        // In this hook and in onPageCommitVisible, authWipeScript follows the three theme scripts.
        // onPageFinished sends it before them.
        view?.loadUrl("javascript:$authWipeScript")
        // The theme block is sent after the constructor scripts. Its Kotlin literal has its
        // newlines replaced by spaces because a javascript: URL is a single line, and URL parsing
        // drops newline characters, which could otherwise join neighbouring tokens. Unlike the
        // blocks below it, this one appends straight to document.head, with no fallback when head
        // is still missing.
        view?.loadUrl("javascript:$ultraLightStyleInjection")

        // Early CSS Strike to eliminate header/footer "paint"
        view?.loadUrl("javascript:(function() { var style = document.createElement('style'); style.innerHTML = 'header, .site-header, #masthead, footer, .site-footer, #colophon, .hfe-footer, .mobile-dock, [class*=\"bottom-nav\"], [class*=\"footer-bar\"], [class*=\"ast-mobile-header\"], [class*=\"main-header-bar\"], div[class*=\"sticky\"], #pam-floating-auth-widget, .pam-floating-auth-container, .pam-auth-capsule { display: none !important; height: 0 !important; max-height: 0 !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; } html, body, #page, #content, .site-content, main, article, .elementor, .entry-content { padding-bottom: 0 !important; margin-bottom: 0 !important; }'; var target = document.head || document.documentElement || document.body; if (target) { target.appendChild(style); } " +
                "var sweepIntervalCounter = 0; function hasMenuText(el) { var elText = el.innerText || el.textContent; return elText && elText.includes('Calculator') && elText.includes('Blogs'); } var sweepIntervalTimer = setInterval(function() { " +
                "var targetDivs = document.querySelectorAll('div, section, nav, footer, header, #pam-floating-auth-widget, .pam-floating-auth-container, .pam-auth-capsule'); " +
                "targetDivs.forEach(function(el) { " +
                "if (el.id === 'pam-floating-auth-widget' || el.classList.contains('pam-floating-auth-container') || el.classList.contains('pam-auth-capsule') || (hasMenuText(el) && !Array.prototype.some.call(el.querySelectorAll('div, section, nav, footer, header'), hasMenuText)) || el.classList.contains('hfe-footer') || (el.getAttribute('class') && (el.getAttribute('class').includes('bottom-nav') || el.getAttribute('class').includes('footer-bar')))) { el.style.setProperty('display', 'none', 'important'); el.style.setProperty('visibility', 'hidden', 'important'); try { el.remove(); } catch(e){} } }); " +
                "sweepIntervalCounter++; if (sweepIntervalCounter > 600) { clearInterval(sweepIntervalTimer); } }, 5); })();")

        // Immediate Quiz Screen styling clean
        view?.loadUrl("javascript:(function() { var style = document.createElement('style'); style.innerHTML = 'header, .site-header, #masthead, .ast-mobile-header-wrap, footer, .site-footer, #colophon, .elementor-location-footer, [class*=\"bottom-nav\"], [class*=\"footer-bar\"], .hfe-footer, .mobile-dock, .mobile-nav, [class*=\"mobile-nav\"], .stay-connected, [class*=\"stay-connected\"], .scroll-to-top, #scrollUp, #pam-floating-auth-widget, .pam-floating-auth-container, .pam-auth-capsule { display: none !important; height: 0 !important; max-height: 0 !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; } html, body, #page, #content, .site-content, main, article, .elementor, .entry-content, form[id*=\"quiz\"], .qsm-quiz-form, .hdq_quiz_wrapper, .quiz_content, [class*=\"quiz-container\"], .pq-quiz-wrapper, .pq-quiz-inner { visibility: visible !important; opacity: 1 !important; } body:not(.pq-gameplay-active) .pq-quiz-wrapper.pq-fullscreen-page, body:not(.pq-gameplay-active):not(.no-header) .pq-quiz-wrapper.pq-fullscreen-page { padding-top: 15px !important; margin-top: 0 !important; }'; var target = document.head || document.documentElement || document.body; if (target) { target.appendChild(style); } })();")

        // Inject overflow-x: hidden to kill horizontal scroll globally
        view?.loadUrl("javascript:(function() { var style = document.createElement('style'); style.innerHTML = 'html, body, #page, #content, .site-content, main, article, .entry-content, .pfc-single-calculator-container, .pfs-single-simulator-container { overflow-x: hidden !important; max-width: 100vw !important; box-sizing: border-box !important; } .math, .katex, .MathJax, .katex-display, .MathJax_Display { white-space: normal !important; word-break: break-word !important; overflow-wrap: break-word !important; max-width: 100% !important; } table { display: block !important; width: 100% !important; overflow-x: auto !important; -webkit-overflow-scrolling: touch !important; border-collapse: collapse !important; margin-bottom: 1em !important; } table th, table td { word-break: normal !important; white-space: nowrap !important; padding: 8px !important; }'; var target = document.head || document.documentElement || document.body; if (target) { target.appendChild(style); } })();")

        // The layout script and link script are sent last, after every style block.
        view?.loadUrl("javascript:$layoutScript")
        // layoutScript and linkScript are the last unconditional sends. Only the URL-dependent
        // back-to-hub block can follow them in this hook.
        view?.loadUrl("javascript:$linkScript")

        // These are case-sensitive substring tests on the raw URL, so '/games/' or a query value
        // containing 'calculator' also matches. In the injected code the '/quiz/' check is already
        // covered by the broader 'quiz' check. Besides the hub buttons, its CSS hides every link
        // whose href contains simulator, game or calculator. The sweep runs every 10 ms and stops
        // once the counter passes 400, which means 401 ticks, or roughly four seconds.
        if (url != null && (url.contains("simulator") || url.contains("game") || url.contains("calculator"))) {
            // Hide the back-to-hub buttons on simulator, game and calculator pages
            view?.loadUrl("javascript:(function() { var currentUrl = window.location.href; if (currentUrl.includes('/quiz/') || currentUrl.includes('quiz')) { return; } var style = document.createElement('style'); style.innerHTML = '[class*=\"back-to-hub\"], a[href*=\"simulator\"], a[href*=\"game\"], a[href*=\"calculator\"], .back-button-container, .elementor-button-wrapper a, [class*=\"plugin-btn\"], [id*=\"back-hub\"], .back-to-main, .back-to-dashboard { display: none !important; height: 0 !important; max-height: 0 !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; }'; var target = document.head || document.documentElement || document.body; if (target) { target.appendChild(style); } var pluginBtnCounter = 0; function hasHubText(el) { var elText = el.textContent || el.innerText; return elText && (elText.includes('Back to Hub') || elText.includes('Hub') || elText.includes('← Back')); } var pluginBtnInterval = setInterval(function() { var clickableElements = document.querySelectorAll('a, button, div, span'); for (var i = 0; i < clickableElements.length; i++) { if (hasHubText(clickableElements[i]) && !Array.prototype.some.call(clickableElements[i].querySelectorAll('a, button, div, span'), hasHubText)) { clickableElements[i].style.setProperty('display', 'none', 'important'); clickableElements[i].style.setProperty('visibility', 'hidden', 'important'); if (clickableElements[i].tagName === 'A' || clickableElements[i].tagName === 'BUTTON' || clickableElements[i].classList.contains('elementor-button')) { clickableElements[i].remove(); } } } pluginBtnCounter++; if (pluginBtnCounter > 400) { clearInterval(pluginBtnInterval); } }, 10); })();")
        }
    }

    /**
     * The platform calls this hook when the new page's content becomes visible to draw, so the
     * scripts sent here see elements parsed after the start-time injections. It sends all six
     * constructor scripts in the same relative order as onPageStarted, including layoutScript. It
     * sends none of the inline style, sweep or hub blocks.
     */
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        // The base call is made before the resends.
        super.onPageCommitVisible(view, url)
        // Re-apply the theme, auth and link scripts as soon as the page becomes visible
        view?.loadUrl("javascript:$headingThemeScript")
        // The theme scripts keep the same order as in the other two hooks: heading, armor,
        // recolor.
        view?.loadUrl("javascript:$themeArmorScript")
        // This is the second of the three runs of recolorScript for a page load.
        view?.loadUrl("javascript:$recolorScript")
        // The inline sweep that also removes the floating auth widget elements is not sent from
        // this hook. It runs only from onPageStarted and onPageFinished.
        view?.loadUrl("javascript:$authWipeScript")
        
        // layoutScript goes after the theme and auth scripts here, matching its position in
        // onPageStarted.
        view?.loadUrl("javascript:$layoutScript")
        // linkScript is the last call in this hook, as it is in onPageStarted.
        view?.loadUrl("javascript:$linkScript")
    }

    /**
     * This is the final and heaviest hook. It marks progress as complete, runs the auth and theme
     * scripts, repeats the sweep and style blocks, and adds the math renderer and layoutScript. It
     * then adds the optional hub block and, on quiz URLs, the nonce healer and quiz prefill. The
     * style elements appended here come after the ones from onPageStarted, so where a selector
     * with the same specificity appears in both, the version here wins. For example, the code and
     * pre wrapping rules exist only in this hook's overflow block.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        // The base implementation runs before progress is updated.
        super.onPageFinished(view, url)
        // progress is a Compose MutableState, so writing 100 lets any composable that reads it
        // recompose. It is written before any script is sent, so the value does not wait on the
        // injections. This class only ever writes 100.
        progress.value = 100
        // This hook sends authWipeScript ahead of the theme scripts, the reverse of its position
        // in onPageStarted and onPageCommitVisible.
        view?.loadUrl("javascript:$authWipeScript")

        // Hides the site header/footer and applies the app's dark theme
        val ultraLightStyleInjection = ("(function() {\n" +
                "    var styleClean = document.createElement('style');\n" +
                "    styleClean.innerHTML = 'header, .site-header, #masthead, .ast-mobile-header-wrap, footer, .site-footer, #colophon, .hfe-footer, .mobile-dock, .scroll-to-top, [class*=\"bottom-nav\"], [class*=\"footer-bar\"], [id*=\"whatsapp\"], #pam-floating-auth-widget, .pam-floating-auth-container, .pam-auth-capsule, #pam-floating-auth-styles { display: none !important; height: 0 !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; }';\n" +
                "    document.head.appendChild(styleClean);\n" +
                "\n" +
                "    var styleAppUI = document.createElement('style');\n" +
                "    styleAppUI.innerHTML = 'html, body, #page, #content, .site-content, main, article, .entry-content, .elementor { background: #120E1E !important; background-color: #120E1E !important; color: #FFFFFF !important; font-family: \"Segoe UI\", Roboto, Helvetica, Arial, sans-serif !important; font-size: 15px !important; line-height: 1.8 !important; margin: 0 !important; padding: 20px !important; } h1, h2, h3, h4, .entry-title, strong { color: #00F0FF !important; font-weight: bold !important; margin-top: 24px !important; margin-bottom: 12px !important; line-height: 1.4 !important; } h1 { font-size: 24px !important; border-bottom: 1px solid #2D244E !important; padding-bottom: 10px !important; } h2 { font-size: 19px !important; } ul, ol { padding-left: 20px !important; margin-bottom: 16px !important; } li { margin-bottom: 8px !important; color: #E2E8F0 !important; } p { margin-bottom: 16px !important; color: #E2E8F0 !important; text-align: justify !important; } a { color: #00F0FF !important; text-decoration: none !important; font-weight: 600 !important; }';\n" +
                "    document.head.appendChild(styleAppUI);\n" +
                "})();").replace("\n", " ")

        // Builds a math pass with four parts: a style element guarded by its id, a DOM walk that
        // rewrites LaTeX in text nodes, a MathJax load or retypeset, and a MutationObserver that
        // is attached once, guarded by a window flag. Text is HTML-escaped before the span, sup
        // and sub markup is added through innerHTML. The order of replacements matters: $$…$$
        // before $…$, \cdotps before \cdot, and symbols before \frac. For example,
        // '$\frac{1}{2}mv^2$' becomes '(1 / 2)mv²'. Text with no $, backslash, ^, _, [latex] or
        // [math] returns null and is left untouched.
        val robustMathLatexStyleInjectionJsCode = ("(function() {\n" +
                "    if (!document.getElementById('physics-app-math-latex-style')) {\n" +
                "        var mathStyle = document.createElement('style');\n" +
                "        mathStyle.id = 'physics-app-math-latex-style';\n" +
                "        mathStyle.innerHTML = `\n" +
                "            mjx-container, .MathJax, .katex, .app-math-rendered { \n" +
                "                display: inline-block !important; \n" +
                "                max-width: 100% !important; \n" +
                "                vertical-align: middle !important; \n" +
                "                text-align: left !important; \n" +
                "                font-family: 'Cambria Math', 'STIX Two Math', 'Times New Roman', serif !important;\n" +
                "                font-style: italic !important;\n" +
                "                color: #00F0FF !important;\n" +
                "            }\n" +
                "            .app-math-rendered {\n" +
                "                padding: 0 2px !important;\n" +
                "                font-weight: 600 !important;\n" +
                "                letter-spacing: 0.5px !important;\n" +
                "            }\n" +
                "            .app-math-display {\n" +
                "                display: block !important;\n" +
                "                text-align: center !important;\n" +
                "                margin: 10px 0 !important;\n" +
                "                font-size: 1.1em !important;\n" +
                "            }\n" +
                "            mjx-container *, .MathJax * { \n" +
                "                color: #00F0FF !important; \n" +
                "            }\n" +
                "            .katex-html, mjx-assistive-programmatic { \n" +
                "                display: none !important; \n" +
                "            }\n" +
                "        `;\n" +
                "        (document.head || document.documentElement).appendChild(mathStyle);\n" +
                "    }\n\n" +
                "    function formatMathContent(math) {\n" +
                "        var m = math.trim();\n" +
                "        m = m.replace(/\\\\cdotps/g, \" · s\")\n" +
                "             .replace(/\\\\cdotpm/g, \" · m\")\n" +
                "             .replace(/\\\\cdot/g, \" · \")\n" +
                "             .replace(/\\\\times/g, \" × \")\n" +
                "             .replace(/\\\\div/g, \" ÷ \")\n" +
                "             .replace(/\\\\pm/g, \" ± \")\n" +
                "             .replace(/\\\\mp/g, \" ∓ \")\n" +
                "             .replace(/\\\\leq/g, \" ≤ \")\n" +
                "             .replace(/\\\\le(?![a-zA-Z])/g, \" ≤ \")\n" +
                "             .replace(/\\\\geq/g, \" ≥ \")\n" +
                "             .replace(/\\\\ge/g, \" ≥ \")\n" +
                "             .replace(/\\\\neq/g, \" ≠ \")\n" +
                "             .replace(/\\\\ne/g, \" ≠ \")\n" +
                "             .replace(/\\\\approx/g, \" ≈ \")\n" +
                "             .replace(/\\\\equiv/g, \" ≡ \")\n" +
                "             .replace(/\\\\infty/g, \" ∞ \")\n" +
                "             .replace(/\\\\propto/g, \" ∝ \")\n" +
                "             .replace(/\\\\deg(?:ree)?/g, \"°\")\n" +
                "             .replace(/\\\\circ/g, \"°\")\n" +
                "             .replace(/\\\\partial/g, \"∂\")\n" +
                "             .replace(/\\\\nabla/g, \"∇\")\n" +
                "             .replace(/\\\\sum/g, \"∑\")\n" +
                "             .replace(/\\\\prod/g, \"∏\")\n" +
                "             .replace(/\\\\int/g, \"∫\")\n" +
                "             .replace(/\\\\oint/g, \"∮\")\n" +
                "             .replace(/\\\\to/g, \" → \")\n" +
                "             .replace(/\\\\rightarrow/g, \" → \")\n" +
                "             .replace(/\\\\leftarrow/g, \" ← \")\n" +
                "             .replace(/\\\\Rightarrow/g, \" ⇒ \")\n" +
                "             .replace(/\\\\Leftarrow/g, \" ⇐ \")\n" +
                "             .replace(/\\\\alpha/g, \"α\")\n" +
                "             .replace(/\\\\beta/g, \"β\")\n" +
                "             .replace(/\\\\gamma/g, \"γ\")\n" +
                "             .replace(/\\\\delta/g, \"δ\")\n" +
                "             .replace(/\\\\Delta/g, \"Δ\")\n" +
                "             .replace(/\\\\epsilon/g, \"ε\")\n" +
                "             .replace(/\\\\varepsilon/g, \"ε\")\n" +
                "             .replace(/\\\\zeta/g, \"ζ\")\n" +
                "             .replace(/\\\\eta/g, \"η\")\n" +
                "             .replace(/\\\\theta/g, \"θ\")\n" +
                "             .replace(/\\\\Theta/g, \"Θ\")\n" +
                "             .replace(/\\\\lambda/g, \"λ\")\n" +
                "             .replace(/\\\\Lambda/g, \"Λ\")\n" +
                "             .replace(/\\\\mu/g, \"μ\")\n" +
                "             .replace(/\\\\nu/g, \"ν\")\n" +
                "             .replace(/\\\\xi/g, \"ξ\")\n" +
                "             .replace(/\\\\pi/g, \"π\")\n" +
                "             .replace(/\\\\Pi/g, \"Π\")\n" +
                "             .replace(/\\\\rho/g, \"ρ\")\n" +
                "             .replace(/\\\\sigma/g, \"σ\")\n" +
                "             .replace(/\\\\Sigma/g, \"Σ\")\n" +
                "             .replace(/\\\\tau/g, \"τ\")\n" +
                "             .replace(/\\\\phi/g, \"φ\")\n" +
                "             .replace(/\\\\Phi/g, \"Φ\")\n" +
                "             .replace(/\\\\chi/g, \"χ\")\n" +
                "             .replace(/\\\\psi/g, \"ψ\")\n" +
                "             .replace(/\\\\Psi/g, \"Ψ\")\n" +
                "             .replace(/\\\\omega/g, \"ω\")\n" +
                "             .replace(/\\\\Omega/g, \"Ω\");\n\n" +
                "        m = m.replace(/\\\\(?:d|t|c)?frac\\{([^{}]+)\\}\\{([^{}]+)\\}/g, \"($1 / $2)\");\n" +
                "        m = m.replace(/\\\\sqrt\\{([^{}]+)\\}/g, \"√($1)\");\n" +
                "        m = m.replace(/\\\\sqrt\\[([^{}]+)\\]\\{([^{}]+)\\}/g, \"$1√($2)\");\n" +
                "        m = m.replace(/\\\\(?:text|mathrm|mathbf|mathit|operatorname|boxed|mbox)\\{([^{}]+)\\}/g, \"$1\");\n\n" +
                "        m = m.replace(/\\^2/g, \"²\")\n" +
                "             .replace(/\\^3/g, \"³\")\n" +
                "             .replace(/\\^0/g, \"⁰\")\n" +
                "             .replace(/\\^1/g, \"¹\")\n" +
                "             .replace(/\\^4/g, \"⁴\")\n" +
                "             .replace(/\\^5/g, \"⁵\")\n" +
                "             .replace(/\\^6/g, \"⁶\")\n" +
                "             .replace(/\\^7/g, \"⁷\")\n" +
                "             .replace(/\\^8/g, \"⁸\")\n" +
                "             .replace(/\\^9/g, \"⁹\")\n" +
                "             .replace(/\\^n/g, \"ⁿ\")\n" +
                "             .replace(/\\^x/g, \"ˣ\")\n" +
                "             .replace(/\\^t/g, \"ᵗ\")\n" +
                "             .replace(/\\^\\{([^{}]+)\\}/g, \"<sup>$1</sup>\");\n\n" +
                "        m = m.replace(/_0/g, \"₀\")\n" +
                "             .replace(/_1/g, \"₁\")\n" +
                "             .replace(/_2/g, \"₂\")\n" +
                "             .replace(/_3/g, \"₃\")\n" +
                "             .replace(/_4/g, \"₄\")\n" +
                "             .replace(/_5/g, \"₅\")\n" +
                "             .replace(/_6/g, \"₆\")\n" +
                "             .replace(/_7/g, \"₇\")\n" +
                "             .replace(/_8/g, \"₈\")\n" +
                "             .replace(/_9/g, \"₉\")\n" +
                "             .replace(/_\\{([^{}]+)\\}/g, \"<sub>$1</sub>\");\n\n" +
                "        m = m.replace(/[\\{\\}]/g, \"\");\n" +
                "        return m;\n" +
                "    }\n\n" +
                "    function escapeMathText(text) {\n" +
                "        return text.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/\"/g, '&quot;');\n" +
                "    }\n\n" +
                "    function formatLatexInString(text) {\n" +
                "        if (!text || (!text.includes('$') && !text.includes('\\\\') && !text.includes('[latex]') && !text.includes('[math]') && !text.includes('^') && !text.includes('_'))) {\n" +
                "            return null;\n" +
                "        }\n\n" +
                "        text = escapeMathText(text);\n" +
                "        var replaced = text\n" +
                "            .replace(/\\$\\$([\\s\\S]*?)\\$\\$/g, function(_, m) {\n" +
                "                return '<span class=\"app-math-rendered app-math-display\">' + formatMathContent(m) + '</span>';\n" +
                "            })\n" +
                "            .replace(/\\\\\\[([\\s\\S]*?)\\\\\\]/g, function(_, m) {\n" +
                "                return '<span class=\"app-math-rendered app-math-display\">' + formatMathContent(m) + '</span>';\n" +
                "            })\n" +
                "            .replace(/\\\\\\(([\\s\\S]*?)\\\\\\)/g, function(_, m) {\n" +
                "                return '<span class=\"app-math-rendered\">' + formatMathContent(m) + '</span>';\n" +
                "            })\n" +
                "            .replace(/\\$([^\\$\\n]+)\\$/g, function(_, m) {\n" +
                "                return '<span class=\"app-math-rendered\">' + formatMathContent(m) + '</span>';\n" +
                "            })\n" +
                "            .replace(/\\[latex\\]([\\s\\S]*?)\\[\\/latex\\]/gi, function(_, m) {\n" +
                "                return '<span class=\"app-math-rendered\">' + formatMathContent(m) + '</span>';\n" +
                "            })\n" +
                "            .replace(/\\[math\\]([\\s\\S]*?)\\[\\/math\\]/gi, function(_, m) {\n" +
                "                return '<span class=\"app-math-rendered\">' + formatMathContent(m) + '</span>';\n" +
                "            });\n\n" +
                "        if (replaced === text && (text.includes('\\\\') || text.includes('^') || text.includes('_'))) {\n" +
                "            var standalone = text\n" +
                "                .replace(/\\\\(?:le|leq)(?![a-zA-Z])/g, ' ≤ ')\n" +
                "                .replace(/\\\\(?:ge|geq)(?![a-zA-Z])/g, ' ≥ ')\n" +
                "                .replace(/\\\\(?:ne|neq)(?![a-zA-Z])/g, ' ≠ ')\n" +
                "                .replace(/\\\\times(?![a-zA-Z])/g, ' × ')\n" +
                "                .replace(/\\\\div(?![a-zA-Z])/g, ' ÷ ')\n" +
                "                .replace(/\\\\pm(?![a-zA-Z])/g, ' ± ')\n" +
                "                .replace(/\\\\mp(?![a-zA-Z])/g, ' ∓ ')\n" +
                "                .replace(/\\\\approx(?![a-zA-Z])/g, ' ≈ ')\n" +
                "                .replace(/\\\\cdot(?![a-zA-Z])/g, ' · ')\n" +
                "                .replace(/\\\\infty(?![a-zA-Z])/g, ' ∞ ')\n" +
                "                .replace(/\\\\propto(?![a-zA-Z])/g, ' ∝ ')\n" +
                "                .replace(/\\\\alpha(?![a-zA-Z])/g, 'α')\n" +
                "                .replace(/\\\\beta(?![a-zA-Z])/g, 'β')\n" +
                "                .replace(/\\\\gamma(?![a-zA-Z])/g, 'γ')\n" +
                "                .replace(/\\\\delta(?![a-zA-Z])/g, 'δ')\n" +
                "                .replace(/\\\\Delta(?![a-zA-Z])/g, 'Δ')\n" +
                "                .replace(/\\\\theta(?![a-zA-Z])/g, 'θ')\n" +
                "                .replace(/\\\\pi(?![a-zA-Z])/g, 'π')\n" +
                "                .replace(/\\\\lambda(?![a-zA-Z])/g, 'λ')\n" +
                "                .replace(/\\\\mu(?![a-zA-Z])/g, 'μ')\n" +
                "                .replace(/\\\\sigma(?![a-zA-Z])/g, 'σ')\n" +
                "                .replace(/\\\\omega(?![a-zA-Z])/g, 'ω')\n" +
                "                .replace(/\\\\Omega(?![a-zA-Z])/g, 'Ω')\n" +
                "                .replace(/\\^2/g, '²')\n" +
                "                .replace(/\\^3/g, '³')\n" +
                "                .replace(/_0/g, '₀')\n" +
                "                .replace(/_1/g, '₁')\n" +
                "                .replace(/_2/g, '₂');\n" +
                "            if (standalone !== text) return standalone;\n" +
                "        }\n" +
                "        return (replaced !== text) ? replaced : null;\n" +
                "    }\n\n" +
                "    function processMathOnNode(node) {\n" +
                "        if (!node) return;\n" +
                "        if (node.nodeType === Node.TEXT_NODE) {\n" +
                "            var parent = node.parentNode;\n" +
                "            if (!parent) return;\n" +
                "            var tag = parent.tagName ? parent.tagName.toUpperCase() : '';\n" +
                "            if (tag === 'SCRIPT' || tag === 'STYLE' || tag === 'TEXTAREA' || parent.classList.contains('app-math-rendered') || parent.classList.contains('MathJax') || parent.classList.contains('katex')) {\n" +
                "                return;\n" +
                "            }\n" +
                "            var text = node.nodeValue;\n" +
                "            var formatted = formatLatexInString(text);\n" +
                "            if (formatted) {\n" +
                "                var span = document.createElement('span');\n" +
                "                span.innerHTML = formatted;\n" +
                "                parent.replaceChild(span, node);\n" +
                "            }\n" +
                "        } else if (node.nodeType === Node.ELEMENT_NODE) {\n" +
                "            var elTag = node.tagName ? node.tagName.toUpperCase() : '';\n" +
                "            if (elTag === 'SCRIPT' || elTag === 'STYLE' || elTag === 'TEXTAREA' || node.classList.contains('app-math-rendered') || node.classList.contains('MathJax') || node.classList.contains('katex')) {\n" +
                "                return;\n" +
                "            }\n" +
                "            var children = Array.from(node.childNodes);\n" +
                "            for (var i = 0; i < children.length; i++) {\n" +
                "                processMathOnNode(children[i]);\n" +
                "            }\n" +
                "        }\n" +
                "    }\n\n" +
                "    function runMathScanner() {\n" +
                "        if (document.body) {\n" +
                "            processMathOnNode(document.body);\n" +
                "        }\n" +
                "    }\n\n" +
                "    runMathScanner();\n\n" +
                "    if (!window.MathJax) {\n" +
                "        window.MathJax = {\n" +
                "            tex: {\n" +
                "                inlineMath: [['$', '$'], ['\\\\(', '\\\\)'], ['\\\\\\\\(', '\\\\\\\\)']],\n" +
                "                displayMath: [['$$', '$$'], ['\\\\[', '\\\\]'], ['\\\\\\\\[', '\\\\\\\\]']],\n" +
                "                processEscapes: true,\n" +
                "                processEnvironments: true\n" +
                "            },\n" +
                "            options: {\n" +
                "                skipHtmlTags: ['script', 'noscript', 'style', 'textarea', 'pre', 'code']\n" +
                "            }\n" +
                "        };\n" +
                "        var script = document.createElement('script');\n" +
                "        script.id = 'MathJax-script';\n" +
                "        script.async = true;\n" +
                "        script.src = 'https://cdn.jsdelivr.net/npm/mathjax@3/es5/tex-chtml.js';\n" +
                "        (document.head || document.documentElement).appendChild(script);\n" +
                "    } else if (window.MathJax.typesetPromise) {\n" +
                "        try { window.MathJax.typesetPromise(); } catch(e) {}\n" +
                "    }\n\n" +
                "    if (!window.__physicsMathObserverAttached) {\n" +
                "        window.__physicsMathObserverAttached = true;\n" +
                "        var observer = new MutationObserver(function(mutations) {\n" +
                "            for (var i = 0; i < mutations.length; i++) {\n" +
                "                var m = mutations[i];\n" +
                "                if (m.addedNodes) {\n" +
                "                    for (var j = 0; j < m.addedNodes.length; j++) {\n" +
                "                        var n = m.addedNodes[j];\n" +
                "                        if (n.nodeType === Node.ELEMENT_NODE || n.nodeType === Node.TEXT_NODE) {\n" +
                "                            processMathOnNode(n);\n" +
                "                        }\n" +
                "                    }\n" +
                "                }\n" +
                "            }\n" +
                "            if (window.MathJax && window.MathJax.typesetPromise) {\n" +
                "                try { window.MathJax.typesetPromise(); } catch(e) {}\n" +
                "            }\n" +
                "        });\n" +
                "        if (document.body) {\n" +
                "            observer.observe(document.body, { childList: true, subtree: true });\n" +
                "        }\n" +
                "    }\n" +
                "})();").replace("\n", " ")

        // The constructor theme scripts run again on the finished document. linkScript
        // is not re-sent here; it runs only from onPageStarted and onPageCommitVisible.
        view?.loadUrl("javascript:$headingThemeScript")
        // authWipeScript has already run by this point, so the theme scripts act on the document
        // after it.
        view?.loadUrl("javascript:$themeArmorScript")
        // recolorScript runs before the math renderer below, so the spans that renderer creates do
        // not exist yet when this pass runs.
        view?.loadUrl("javascript:$recolorScript")
        // This block matches the onPageStarted theme block except that its second rule also lists
        // .entry-content. The sweep block below is appended later and sets padding-bottom to 0 on
        // the same selectors. As a worked case, .entry-content ends up with 20px padding on the
        // top, left and right and 0 at the bottom, because the later declaration wins at equal
        // specificity.
        view?.loadUrl("javascript:$ultraLightStyleInjection")

        // Guard aggressive global cleanups
        view?.loadUrl("javascript:(function() { var style = document.createElement('style'); style.innerHTML = 'header, .site-header, #masthead, footer, .site-footer, #colophon, .hfe-footer, .mobile-dock, [class*=\"bottom-nav\"], [class*=\"footer-bar\"], [class*=\"ast-mobile-header\"], [class*=\"main-header-bar\"], div[class*=\"sticky\"], #pam-floating-auth-widget, .pam-floating-auth-container, .pam-auth-capsule, #pam-floating-auth-styles { display: none !important; height: 0 !important; max-height: 0 !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; } html, body, #page, #content, .site-content, main, article, .elementor, .entry-content { padding-bottom: 0 !important; margin-bottom: 0 !important; }'; var target = document.head || document.documentElement || document.body; if (target) { target.appendChild(style); } " +
                "var sweepIntervalCounter = 0; function hasMenuText(el) { var elText = el.innerText || el.textContent; return elText && elText.includes('Calculator') && elText.includes('Blogs'); } var sweepIntervalTimer = setInterval(function() { " +
                "var targetDivs = document.querySelectorAll('div, section, nav, footer, header, #pam-floating-auth-widget, .pam-floating-auth-container, .pam-auth-capsule'); " +
                "targetDivs.forEach(function(el) { " +
                "if (el.id === 'pam-floating-auth-widget' || el.classList.contains('pam-floating-auth-container') || el.classList.contains('pam-auth-capsule') || (hasMenuText(el) && !Array.prototype.some.call(el.querySelectorAll('div, section, nav, footer, header'), hasMenuText)) || el.classList.contains('hfe-footer') || (el.getAttribute('class') && (el.getAttribute('class').includes('bottom-nav') || el.getAttribute('class').includes('footer-bar')))) { el.style.setProperty('display', 'none', 'important'); el.style.setProperty('visibility', 'hidden', 'important'); try { el.remove(); } catch(e){} } }); " +
                "sweepIntervalCounter++; if (sweepIntervalCounter > 600) { clearInterval(sweepIntervalTimer); } }, 5); })();")

        // Forces the quiz containers to stay visible while the site chrome is hidden
        view?.loadUrl("javascript:(function() { var style = document.createElement('style'); style.innerHTML = 'header, .site-header, #masthead, .ast-mobile-header-wrap, footer, .site-footer, #colophon, .elementor-location-footer, [class*=\"bottom-nav\"], [class*=\"footer-bar\"], .hfe-footer, .mobile-dock, .mobile-nav, [class*=\"mobile-nav\"], .stay-connected, [class*=\"stay-connected\"], .scroll-to-top, #scrollUp, #pam-floating-auth-widget, .pam-floating-auth-container, .pam-auth-capsule, #pam-floating-auth-styles { display: none !important; height: 0 !important; max-height: 0 !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; } html, body, #page, #content, .site-content, main, article, .elementor, .entry-content, form[id*=\"quiz\"], .qsm-quiz-form, .hdq_quiz_wrapper, .quiz_content, [class*=\"quiz-container\"], .pq-quiz-wrapper, .pq-quiz-inner { visibility: visible !important; opacity: 1 !important; } body:not(.pq-gameplay-active) .pq-quiz-wrapper.pq-fullscreen-page, body:not(.pq-gameplay-active):not(.no-header) .pq-quiz-wrapper.pq-fullscreen-page { padding-top: 15px !important; margin-top: 0 !important; }'; var target = document.head || document.documentElement || document.body; if (target) { target.appendChild(style); } })();")

        // Inject overflow-x: hidden to kill horizontal scroll globally
        view?.loadUrl("javascript:(function() { var style = document.createElement('style'); style.innerHTML = 'html, body, #page, #content, .site-content, main, article, .entry-content, .pfc-single-calculator-container, .pfs-single-simulator-container { overflow-x: hidden !important; max-width: 100vw !important; box-sizing: border-box !important; } .math, .katex, .MathJax, .katex-display, .MathJax_Display, code, pre { white-space: normal !important; word-break: break-word !important; overflow-wrap: break-word !important; max-width: 100% !important; display: inline-block !important; overflow-x: auto !important; } p, li, span { word-break: break-word !important; } table { display: block !important; width: 100% !important; overflow-x: auto !important; -webkit-overflow-scrolling: touch !important; border-collapse: collapse !important; margin-bottom: 1em !important; } table th, table td { word-break: normal !important; white-space: nowrap !important; padding: 8px !important; }'; var target = document.head || document.documentElement || document.body; if (target) { target.appendChild(style); } })();")

        // MATH ENGINE & LATEX RENDERER INJECTION
        view?.loadUrl("javascript:$robustMathLatexStyleInjectionJsCode")

        // The layout script runs after the math engine injection. authWipeScript already ran at
        // the top of this method.
        view?.loadUrl("javascript:$layoutScript")

        // Uses the same URL gate as onPageStarted, with the same early return on quiz locations.
        // The innermost a, button, div or span whose text contains "Hub" is hidden, not the
        // wrappers around it. Only links, buttons and elements with the elementor-button class are
        // removed outright.
        if (url != null && (url.contains("simulator") || url.contains("game") || url.contains("calculator"))) {
            // Hide the back-to-hub buttons on simulator, game and calculator pages
            view?.loadUrl("javascript:(function() { var currentUrl = window.location.href; if (currentUrl.includes('/quiz/') || currentUrl.includes('quiz')) { return; } var style = document.createElement('style'); style.innerHTML = '[class*=\"back-to-hub\"], a[href*=\"simulator\"], a[href*=\"game\"], a[href*=\"calculator\"], .back-button-container, .elementor-button-wrapper a, [class*=\"plugin-btn\"], [id*=\"back-hub\"], .back-to-main, .back-to-dashboard { display: none !important; height: 0 !important; max-height: 0 !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; }'; var target = document.head || document.documentElement || document.body; if (target) { target.appendChild(style); } var pluginBtnCounter = 0; function hasHubText(el) { var elText = el.textContent || el.innerText; return elText && (elText.includes('Back to Hub') || elText.includes('Hub') || elText.includes('← Back')); } var pluginBtnInterval = setInterval(function() { var clickableElements = document.querySelectorAll('a, button, div, span'); for (var i = 0; i < clickableElements.length; i++) { if (hasHubText(clickableElements[i]) && !Array.prototype.some.call(clickableElements[i].querySelectorAll('a, button, div, span'), hasHubText)) { clickableElements[i].style.setProperty('display', 'none', 'important'); clickableElements[i].style.setProperty('visibility', 'hidden', 'important'); if (clickableElements[i].tagName === 'A' || clickableElements[i].tagName === 'BUTTON' || clickableElements[i].classList.contains('elementor-button')) { clickableElements[i].remove(); } } } pluginBtnCounter++; if (pluginBtnCounter > 400) { clearInterval(pluginBtnInterval); } }, 10); })();")
        }

        // =============================================================================
        // Pre-fills category, subcategory and timer from the URL query and starts the quiz
        // =============================================================================
        val quizPrefillScript = ("(function() {\n" +
                "    var urlParams = new URLSearchParams(window.location.search);\n" +
                "    var category = urlParams.get('pq_category') || '';\n" +
                "    var subcategory = urlParams.get('pq_subcategory') || '';\n" +
                "    var timer = urlParams.get('pq_timer');\n" +
                "    \n" +
                "    function triggerChange(el) {\n" +
                "        if (!el) return;\n" +
                "        if (window.jQuery) {\n" +
                "            try { window.jQuery(el).trigger('change'); } catch(e){}\n" +
                "        }\n" +
                "        try {\n" +
                "            el.dispatchEvent(new Event('change', { bubbles: true }));\n" +
                "        } catch(e){}\n" +
                "    }\n" +
                "\n" +
                "    function triggerInput(el) {\n" +
                "        if (!el) return;\n" +
                "        if (window.jQuery) {\n" +
                "            try { window.jQuery(el).trigger('input'); } catch(e){}\n" +
                "        }\n" +
                "        try {\n" +
                "            el.dispatchEvent(new Event('input', { bubbles: true }));\n" +
                "        } catch(e){}\n" +
                "    }\n" +
                "\n" +
                "    var catAttempts = 0;\n" +
                "    var catInterval = setInterval(function() {\n" +
                "        var catSelect = document.getElementById('pq-category-select');\n" +
                "        if (catSelect && catSelect.options.length > 1) {\n" +
                "            clearInterval(catInterval);\n" +
                "            \n" +
                "            var matchedCatIndex = 1;\n" +
                "            for (var i = 1; i < catSelect.options.length; i++) {\n" +
                "                var optText = catSelect.options[i].text.trim().toLowerCase();\n" +
                "                if (category && (optText === category.trim().toLowerCase() || optText.includes(category.trim().toLowerCase()) || category.trim().toLowerCase().includes(optText))) {\n" +
                "                    matchedCatIndex = i;\n" +
                "                    break;\n" +
                "                }\n" +
                "            }\n" +
                "            catSelect.selectedIndex = matchedCatIndex;\n" +
                "            triggerChange(catSelect);\n" +
                "\n" +
                "            var subAttempts = 0;\n" +
                "            var subInterval = setInterval(function() {\n" +
                "                var subSelect = document.getElementById('pq-subcategory-select');\n" +
                "                if (subSelect && subSelect.options.length > 1) {\n" +
                "                    clearInterval(subInterval);\n" +
                "                    \n" +
                "                    var matchedSubIndex = 1;\n" +
                "                    for (var j = 1; j < subSelect.options.length; j++) {\n" +
                "                        var subText = subSelect.options[j].text.trim().toLowerCase();\n" +
                "                        if (subcategory && (subText === subcategory.trim().toLowerCase() || subText.includes(subcategory.trim().toLowerCase()) || subcategory.trim().toLowerCase().includes(subText))) {\n" +
                "                            matchedSubIndex = j;\n" +
                "                            break;\n" +
                "                        }\n" +
                "                    }\n" +
                "                    subSelect.selectedIndex = matchedSubIndex;\n" +
                "                    triggerChange(subSelect);\n" +
                "\n" +
                "                    var timerCheckbox = document.getElementById('pq-enable-user-timer');\n" +
                "                    var timerInput = document.getElementById('pq-user-timer-duration');\n" +
                "                    if (timer && timerCheckbox && timerInput) {\n" +
                "                        var timerVal = parseInt(timer, 10);\n" +
                "                        if (timerVal > 0) {\n" +
                "                            timerCheckbox.checked = true;\n" +
                "                            triggerChange(timerCheckbox);\n" +
                "                            timerInput.value = timerVal;\n" +
                "                            triggerInput(timerInput);\n" +
                "                        } else {\n" +
                "                            timerCheckbox.checked = false;\n" +
                "                            triggerChange(timerCheckbox);\n" +
                "                        }\n" +
                "                    }\n" +
                "\n" +
                "                    setTimeout(function() {\n" +
                "                        var startBtn = document.getElementById('pq-start-quiz-btn');\n" +
                "                        if (startBtn) {\n" +
                "                            startBtn.disabled = false;\n" +
                "                            if (window.jQuery) {\n" +
                "                                try { window.jQuery(startBtn).trigger('click'); } catch(e){}\n" +
                "                            }\n" +
                "                            startBtn.click();\n" +
                "                        }\n" +
                "                    }, 400);\n" +
                "                }\n" +
                "                subAttempts++;\n" +
                "                if (subAttempts > 100) { clearInterval(subInterval); }\n" +
                "            }, 100);\n" +
                "        }\n" +
                "        catAttempts++;\n" +
                "        if (catAttempts > 100) { clearInterval(catInterval); }\n" +
                "    }, 100);\n" +
                "})();").replace("\n", " ")

        // =============================================================================
        // QUIZ HEALER & AJAX RETRY PROXY V2
        // Refreshes the quiz nonce and retries quiz AJAX calls that fail with "-1"
        // nonce errors or 403/400 rejections; a watchdog recovers from
        // "Error loading subcategories" and "Quiz Error" states.
        // =============================================================================
        val quizHealerScript = ("(function() {\n" +
                "    if (window._pq_healer_v2_installed) return;\n" +
                "    window._pq_healer_v2_installed = true;\n" +
                "\n" +
                "    var cachedFreshNonce = null;\n" +
                "    var fetchingPromise = null;\n" +
                "\n" +
                "    function fetchFreshNonce() {\n" +
                "        if (fetchingPromise) return fetchingPromise;\n" +
                "        fetchingPromise = fetch('${WordPressApi.siteUrl()}wp-json/physics-app/v1/quiz-nonce', { cache: 'no-store' })\n" +
                "            .then(function(r) { return r.json(); })\n" +
                "            .then(function(data) {\n" +
                "                if (data && data.nonce) {\n" +
                "                    cachedFreshNonce = data.nonce;\n" +
                "                    if (window.pq_ajax_object) window.pq_ajax_object.nonce = data.nonce;\n" +
                "                    return data.nonce;\n" +
                "                }\n" +
                "                throw new Error('no nonce');\n" +
                "            })\n" +
                "            .catch(function() {\n" +
                "                return fetch('${WordPressApi.siteUrl()}quiz/?_t=' + Date.now(), { cache: 'no-store' })\n" +
                "                    .then(function(res) { return res.text(); })\n" +
                "                    .then(function(html) {\n" +
                "                        var m = html.match(/var\\s+pq_ajax_object\\s*=\\s*\\{[^}]*\"nonce\"\\s*:\\s*\"([^\"]+)\"/);\n" +
                "                        if (m && m[1]) {\n" +
                "                            cachedFreshNonce = m[1];\n" +
                "                            if (window.pq_ajax_object) window.pq_ajax_object.nonce = m[1];\n" +
                "                            return m[1];\n" +
                "                        }\n" +
                "                        return null;\n" +
                "                    }).catch(function() { return null; });\n" +
                "            })\n" +
                "            .finally(function() {\n" +
                "                setTimeout(function() { fetchingPromise = null; }, 4000);\n" +
                "            });\n" +
                "        return fetchingPromise;\n" +
                "    }\n" +
                "\n" +
                "    /* Prefetch immediately */\n" +
                "    fetchFreshNonce();\n" +
                "\n" +
                "    /* Patch jQuery AJAX to transparently intercept and retry any quiz calls */\n" +
                "    function patchJQueryAjax($) {\n" +
                "        if (!$ || $._pq_proxy_active) return;\n" +
                "        $._pq_proxy_active = true;\n" +
                "\n" +
                "        var origAjax = $.ajax;\n" +
                "        $.ajax = function(url, options) {\n" +
                "            if (typeof url === 'object') {\n" +
                "                options = url;\n" +
                "                url = undefined;\n" +
                "            }\n" +
                "            options = options || {};\n" +
                "\n" +
                "            var isPq = false;\n" +
                "            var dataStr = typeof options.data === 'string' ? options.data : '';\n" +
                "            if (dataStr.indexOf('pq_') !== -1 || (options.data && typeof options.data === 'object' && (options.data.action || '').indexOf('pq_') !== -1)) {\n" +
                "                isPq = true;\n" +
                "            }\n" +
                "\n" +
                "            if (!isPq) {\n" +
                "                return origAjax.call($, url || options, options);\n" +
                "            }\n" +
                "\n" +
                "            var origSuccess = options.success;\n" +
                "            var origError = options.error;\n" +
                "            var deferred = $.Deferred();\n" +
                "\n" +
                "            function executeWithRetry(retryCount) {\n" +
                "                var reqOptions = $.extend({}, options);\n" +
                "\n" +
                "                reqOptions.success = function(res, textStatus, jqXHR) {\n" +
                "                    var self = this, args = arguments;\n" +
                "                    if ((res === -1 || res === '-1' || (res && res.success === false && res.data && (res.data.message || '').toLowerCase().indexOf('nonce') !== -1)) && retryCount < 2) {\n" +
                "                        fetchFreshNonce().then(function(newNonce) {\n" +
                "                            if (newNonce) {\n" +
                "                                if (typeof reqOptions.data === 'string') {\n" +
                "                                    reqOptions.data = reqOptions.data.replace(/security=[^&]*/, 'security=' + encodeURIComponent(newNonce));\n" +
                "                                } else if (typeof reqOptions.data === 'object') {\n" +
                "                                    reqOptions.data.security = newNonce;\n" +
                "                                }\n" +
                "                                executeWithRetry(retryCount + 1);\n" +
                "                            } else {\n" +
                "                                if (origSuccess) origSuccess.apply(self, args);\n" +
                "                                deferred.resolveWith(self, args);\n" +
                "                            }\n" +
                "                        });\n" +
                "                        return;\n" +
                "                    }\n" +
                "                    if (origSuccess) origSuccess.apply(this, arguments);\n" +
                "                    deferred.resolveWith(this, arguments);\n" +
                "                };\n" +
                "\n" +
                "                reqOptions.error = function(jqXHR, textStatus, errorThrown) {\n" +
                "                    var self = this, args = arguments;\n" +
                "                    if ((jqXHR.status === 403 || jqXHR.status === 400 || jqXHR.responseText === '-1' || jqXHR.status === 0) && retryCount < 2) {\n" +
                "                        fetchFreshNonce().then(function(newNonce) {\n" +
                "                            if (newNonce) {\n" +
                "                                if (typeof reqOptions.data === 'string') {\n" +
                "                                    reqOptions.data = reqOptions.data.replace(/security=[^&]*/, 'security=' + encodeURIComponent(newNonce));\n" +
                "                                } else if (typeof reqOptions.data === 'object') {\n" +
                "                                    reqOptions.data.security = newNonce;\n" +
                "                                }\n" +
                "                                executeWithRetry(retryCount + 1);\n" +
                "                            } else {\n" +
                "                                if (origError) origError.apply(self, args);\n" +
                "                                deferred.rejectWith(self, args);\n" +
                "                            }\n" +
                "                        });\n" +
                "                        return;\n" +
                "                    }\n" +
                "                    if (origError) origError.apply(this, arguments);\n" +
                "                    deferred.rejectWith(this, arguments);\n" +
                "                };\n" +
                "\n" +
                "                return origAjax.call($, url || reqOptions, reqOptions);\n" +
                "            }\n" +
                "\n" +
                "            executeWithRetry(0);\n" +
                "            return deferred.promise();\n" +
                "        };\n" +
                "    }\n" +
                "\n" +
                "    if (window.jQuery) {\n" +
                "        patchJQueryAjax(window.jQuery);\n" +
                "    } else {\n" +
                "        var jqTimer = setInterval(function() {\n" +
                "            if (window.jQuery) {\n" +
                "                clearInterval(jqTimer);\n" +
                "                patchJQueryAjax(window.jQuery);\n" +
                "            }\n" +
                "        }, 50);\n" +
                "        setTimeout(function() { clearInterval(jqTimer); }, 10000);\n" +
                "    }\n" +
                "\n" +
                "    /* Active watchdog to eliminate error states instantly */\n" +
                "    function watchdog() {\n" +
                "        var subSelect = document.getElementById('pq-subcategory-select');\n" +
                "        var catSelect = document.getElementById('pq-category-select');\n" +
                "        if (subSelect && subSelect.innerHTML && subSelect.innerHTML.indexOf('Error loading subcategories') !== -1) {\n" +
                "            subSelect.innerHTML = '<option value=\"\">Loading...</option>';\n" +
                "            fetchFreshNonce().then(function() {\n" +
                "                if (catSelect && catSelect.value) {\n" +
                "                    if (window.jQuery) {\n" +
                "                        window.jQuery(catSelect).trigger('change');\n" +
                "                    } else {\n" +
                "                        catSelect.dispatchEvent(new Event('change', { bubbles: true }));\n" +
                "                    }\n" +
                "                }\n" +
                "            });\n" +
                "        }\n" +
                "\n" +
                "        var errorH3 = document.querySelector('.pq-quiz-inner h3');\n" +
                "        if (errorH3 && errorH3.textContent && errorH3.textContent.indexOf('Quiz Error') !== -1) {\n" +
                "            var resetBtn = document.getElementById('pq-btn-reset');\n" +
                "            if (resetBtn) {\n" +
                "                fetchFreshNonce().then(function() {\n" +
                "                    resetBtn.click();\n" +
                "                });\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "    setInterval(watchdog, 600);\n" +
                "})();").replace("\n", " ")

        // The quiz scripts run only when the finished URL contains 'quiz' or 'pq_category'.
        // Because the test is a plain substring match, any other URL containing those letters also
        // qualifies. The healer is sent before the prefill. When jQuery is already present, the
        // healer's AJAX wrapper is installed synchronously, so it is in place before the prefill's
        // first 100 ms tick fires change events that make the page request subcategories.
        if (url != null && (url.contains("quiz") || url.contains("pq_category"))) {
            // The healer's window flag makes repeat sends do nothing. It fetches a nonce from the
            // site's REST route, falls back to scraping pq_ajax_object from a cache-busted quiz
            // page, and shares one in-flight promise that is cleared 4 s after it settles. It
            // wraps jQuery AJAX calls whose data contains 'pq_'. A success:false response carrying
            // a nonce message, or status 0, also triggers a retry, up to two retries, with the
            // security value swapped. For example, a call rejected with 403 every time is sent
            // three times before its error callback runs. The watchdog checks every 600 ms.
            view?.loadUrl("javascript:$quizHealerScript")
            // The prefill polls every 100 ms, for at most 101 ticks, until the category select has
            // more than one option. It then picks the first option whose lowercased text equals,
            // contains or is contained in pq_category, falling back to index 1, and does the same
            // for pq_subcategory. For example, 'optics' selects 'Optics & Light'. A positive
            // pq_timer ticks the timer checkbox and fills in the duration. Zero or non-numeric
            // values untick it, and an absent pq_timer leaves the checkbox as it is. 400 ms after
            // the subcategory is set, the start button is enabled and clicked.
            view?.loadUrl("javascript:$quizPrefillScript")
        }
    }
}
