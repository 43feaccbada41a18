/*
 * Fetches a page by slug, retrying once after 300 ms when the first request throws; an empty
 * response, or two failures, falls back to getFallbackLegalPost, and any non-null result is
 * cached.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.data.network.WordPressApi
import kotlinx.coroutines.delay

// משיכת דף (Page) עם Retry אחד + Fallback מקומי + Caching
suspend fun DefaultDataRepository.loadPageBySlug(slug: String): WPPost? {
    val post = try {
        WordPressApi.service.getPageBySlug(
            slug = slug,
            cacheBuster = System.currentTimeMillis()
        ).firstOrNull()
    } catch (e: Exception) {
        try {
            delay(300)
            // The retry adds 1000 to cacheBuster, so it differs from the first call's value.
            WordPressApi.service.getPageBySlug(
                slug = slug,
                cacheBuster = System.currentTimeMillis() + 1000
            ).firstOrNull()
        } catch (e2: Exception) {
            null
        }
    }

    val finalPost = post ?: getFallbackLegalPost(slug)
    finalPost?.let { cachePost(it) }

    return finalPost
}
