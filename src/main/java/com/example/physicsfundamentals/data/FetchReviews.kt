package com.example.physicsfundamentals.data

import android.util.Log
import com.example.physicsfundamentals.data.model.UserReviewItem
import com.example.physicsfundamentals.data.network.WordPressApi

/**
 * Fetches public reviews from the REST endpoint.
 *
 * @param limit Number of reviews to fetch.
 * @return List of [UserReviewItem]; empty list on failure.
 */
suspend fun loadReviews(limit: Int): List<UserReviewItem> {
    return try {
        val response = WordPressApi.service.getReviews(limit = limit)
        // With ||, non-empty reviews are returned even when isSuccess is false.
        if (response.isSuccess() || response.reviews.isNotEmpty()) {
            response.reviews
        } else {
            emptyList()
        }
    } catch (e: Exception) {
        // Any exception yields an empty list instead of propagating to the caller.
        Log.e("DataRepository", "Error fetching reviews: ${e.message}")
        emptyList()
    }
}
