/*
 * Passes one HTML string to HtmlBlockCache.prewarm and returns nothing.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.ui.common.HtmlBlockCache

fun cachePostRendering(html: String) {
    HtmlBlockCache.prewarm(html)
}
