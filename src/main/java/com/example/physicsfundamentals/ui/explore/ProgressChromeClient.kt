/*
 * Feeds a WebView's load progress into a Compose state and injects page scripts that theme,
 * restyle and trim the loaded site on every progress callback. The five script strings come from
 * the caller without a javascript: prefix. They run in a fixed order once progress passes 15, 20
 * and 25. Three inline style blocks run on every callback whatever the progress. Because the
 * callbacks repeat during a load, each script can run many times for one page. The same progress
 * state is also written by completeProgress, which sets it to 100 after a delay.
 */
package com.example.physicsfundamentals.ui.explore

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState

/**
 * Each script parameter holds bare JavaScript, and onProgressChanged adds the javascript: prefix
 * itself. progress is only written here, never read.
 */
internal class ProgressChromeClient(
    private val headingThemeScript: String,
    private val themeArmorScript: String,
    private val recolorScript: String,
    private val layoutScript: String,
    private val linkScript: String,
    private val progress: MutableState<Int>
) : WebChromeClient() {
    /**
     * The thresholds are strict. At 15 none of the five scripts runs. At 18 only the two theme
     * scripts run, at 22 recolor is added, and at 30 all five run. In every case the three inline
     * blocks follow.
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // This is set even when view is null, because every injection below is then skipped by the
        // safe calls.
        progress.value = newProgress
        if (newProgress > 15) {
            // The heading theme is queued before the armor script, so within one callback the
            // armor script comes after it.
            view?.loadUrl("javascript:$headingThemeScript")
            view?.loadUrl("javascript:$themeArmorScript")
        }
        if (newProgress > 20) {
            // Recolor starts only past 20, later than the theme scripts.
            view?.loadUrl("javascript:$recolorScript")
        }
        if (newProgress > 25) {
            // Layout is queued ahead of the link script in the same callback.
            view?.loadUrl("javascript:$layoutScript")
            view?.loadUrl("javascript:$linkScript")
        }
        // Hides header, footer and bottom bars. The style goes into head, or into documentElement
        // or body if head does not exist yet. A sweep then runs every 5 ms, about 601 times (at
        // least three seconds), removing the innermost elements whose text has both 'Calculator'
        // and 'Blogs', not the wrappers around them. Each call starts its own sweep.
        view?.loadUrl(
            "javascript:(function() { " +
                "var style = document.createElement('style'); " +
                "style.innerHTML = 'header, .site-header, #masthead, footer, .site-footer, #colophon, .hfe-footer, .mobile-dock, [class*=\"bottom-nav\"], [class*=\"footer-bar\"], [class*=\"ast-mobile-header\"], [class*=\"main-header-bar\"], div[class*=\"sticky\"] { display: none !important; height: 0 !important; max-height: 0 !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; } " +
                "html, body, #page, #content, .site-content, main, article, .elementor, .entry-content { padding-bottom: 0 !important; margin-bottom: 0 !important; }'; " +
                "var target = document.head || document.documentElement || document.body; " +
                "if (target) { target.appendChild(style); } " +
                "var sweepIntervalCounter = 0; " +
                "function hasMenuText(el) { var elText = el.innerText || el.textContent; return elText && elText.includes('Calculator') && elText.includes('Blogs'); } " +
                "var sweepIntervalTimer = setInterval(function() { " +
                "var targetDivs = document.querySelectorAll('div, section, nav, footer, header'); " +
                "targetDivs.forEach(function(el) { " +
                "if ((hasMenuText(el) && !Array.prototype.some.call(el.querySelectorAll('div, section, nav, footer, header'), hasMenuText)) || " +
                "el.classList.contains('hfe-footer') || " +
                "(el.getAttribute('class') && (el.getAttribute('class').includes('bottom-nav') || el.getAttribute('class').includes('footer-bar')))) { " +
                "el.style.setProperty('display', 'none', 'important'); " +
                "el.style.setProperty('visibility', 'hidden', 'important'); " +
                "try { el.remove(); } catch(e){} " +
                "} " +
                "}); " +
                "sweepIntervalCounter++; " +
                "if (sweepIntervalCounter > 600) { clearInterval(sweepIntervalTimer); } " +
                "}, 5); " +
                "})();"
        )
        // This second style pass hides more navigation, stay-connected and scroll-to-top elements
        // and forces the main content and quiz containers visible. It also gives a full-screen
        // quiz wrapper 15px of top padding while body lacks pq-gameplay-active. No sweep runs
        // here, so it only affects elements these selectors match.
        view?.loadUrl(
            "javascript:(function() { " +
                "var style = document.createElement('style'); " +
                "style.innerHTML = 'header, .site-header, #masthead, .ast-mobile-header-wrap, footer, .site-footer, #colophon, .elementor-location-footer, [class*=\"bottom-nav\"], [class*=\"footer-bar\"], .hfe-footer, .mobile-dock, .mobile-nav, [class*=\"mobile-nav\"], .stay-connected, [class*=\"stay-connected\"], .scroll-to-top, #scrollUp { display: none !important; height: 0 !important; max-height: 0 !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; } " +
                "html, body, #page, #content, .site-content, main, article, .elementor, .entry-content, form[id*=\"quiz\"], .qsm-quiz-form, .hdq_quiz_wrapper, .quiz_content, [class*=\"quiz-container\"], .pq-quiz-wrapper, .pq-quiz-inner { visibility: visible !important; opacity: 1 !important; } " +
                "body:not(.pq-gameplay-active) .pq-quiz-wrapper.pq-fullscreen-page, body:not(.pq-gameplay-active):not(.no-header) .pq-quiz-wrapper.pq-fullscreen-page { padding-top: 15px !important; margin-top: 0 !important; }'; " +
                "var target = document.head || document.documentElement || document.body; " +
                "if (target) { target.appendChild(style); } " +
                "})();"
        )
        // This block keeps content within the viewport width. It clips horizontal overflow on page
        // containers, lets math markup wrap, and turns tables into horizontally scrollable blocks
        // whose cells do not wrap. Each callback appends another copy of this style element, so
        // the rules repeat but their effect stays the same.
        view?.loadUrl(
            "javascript:(function() { " +
                "var style = document.createElement('style'); " +
                "style.innerHTML = 'html, body, #page, #content, .site-content, main, article, .entry-content, .pfc-single-calculator-container, .pfs-single-simulator-container { overflow-x: hidden !important; max-width: 100vw !important; box-sizing: border-box !important; } " +
                ".math, .katex, .MathJax, .katex-display, .MathJax_Display { white-space: normal !important; word-break: break-word !important; overflow-wrap: break-word !important; max-width: 100% !important; } " +
                "table { display: block !important; width: 100% !important; overflow-x: auto !important; -webkit-overflow-scrolling: touch !important; border-collapse: collapse !important; margin-bottom: 1em !important; } " +
                "table th, table td { word-break: normal !important; white-space: nowrap !important; padding: 8px !important; }'; " +
                "var target = document.head || document.documentElement || document.body; " +
                "if (target) { target.appendChild(style); } " +
                "})();"
        )
    }
}
