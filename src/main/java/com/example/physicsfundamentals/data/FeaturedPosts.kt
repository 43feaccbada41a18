/*
 * Loads featured posts, preferring the featured-articles call and switching to sticky posts when
 * it throws or returns an empty list; null means every sticky attempt also threw.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.data.network.WordPressApi

suspend fun fetchRemoteFeaturedPosts(): List<WPPost>? {
    try {
        // קודם: featured_articles
        val featured = WordPressApi.service.getFeaturedArticles(cacheBuster = System.currentTimeMillis())
        if (featured.isNotEmpty()) return featured
    } catch (e: Exception) {
        // Fallback: אם featured_articles נכשל
        return try {
            WordPressApi.service.getStickyPosts(cacheBuster = System.currentTimeMillis())
        } catch (e2: Exception) {
            null
        }
    }

    // אם featured_articles ריק — fallback ל-sticky
    return try {
        // After an empty featured result, sticky posts get two attempts: the catch repeats the
        // same call once before returning null.
        WordPressApi.service.getStickyPosts(cacheBuster = System.currentTimeMillis())
    } catch (e: Exception) {
        try {
            WordPressApi.service.getStickyPosts(cacheBuster = System.currentTimeMillis())
        } catch (e2: Exception) {
            null
        }
    }
}
