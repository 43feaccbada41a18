/*
 * Caches parsed content blocks for each HTML string, theme and scale in a 150-entry LRU map, and
 * locks on that map around every read and write. prewarm parses and stores both theme variants
 * ahead of display.
 */
package com.example.physicsfundamentals.ui.common

public object HtmlBlockCache {
    private val cache = androidx.collection.LruCache<String, List<ContentBlock>>(150)

    public fun get(rawHtml: String, isDark: Boolean, scale: Float): List<ContentBlock>? {
        // Blank HTML returns an empty list, not null, so a null result means a cache miss only for
        // non-blank input.
        if (rawHtml.isBlank()) return emptyList()
        val key = "${rawHtml.hashCode()}_${isDark}_$scale"
        synchronized(cache) {
            return cache.get(key)
        }
    }

    public fun put(rawHtml: String, isDark: Boolean, scale: Float, blocks: List<ContentBlock>) {
        if (rawHtml.isBlank()) return
        val key = "${rawHtml.hashCode()}_${isDark}_$scale"
        synchronized(cache) {
            cache.put(key, blocks)
        }
    }

    /**
     * pre-parses both dark and light variants.
     */
    public fun prewarm(rawHtml: String, scale: Float = 1.0f) {
        if (rawHtml.isBlank()) return
        // Parse Dark
        val darkKey = "${rawHtml.hashCode()}_true_$scale"
        if (synchronized(cache) { cache.get(darkKey) } == null) {
            put(rawHtml, true, scale, parseHtmlToBlocks(rawHtml, true, scale))
        }
        // Parse Light
        val lightKey = "${rawHtml.hashCode()}_false_$scale"
        if (synchronized(cache) { cache.get(lightKey) } == null) {
            put(rawHtml, false, scale, parseHtmlToBlocks(rawHtml, false, scale))
        }
    }
    
    public fun clear() {
        synchronized(cache) { cache.evictAll() }
    }
}
