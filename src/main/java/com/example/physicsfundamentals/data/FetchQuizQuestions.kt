package com.example.physicsfundamentals.data

import android.util.Log
import com.example.physicsfundamentals.data.model.QuizQuestion
import com.example.physicsfundamentals.data.network.WordPressApi

/**
 * Fetches quiz questions from the REST endpoint.
 * If the request fails or returns no questions, falls back
 * to fetching questions directly from the live site.
 *
 * @return List of quiz questions; empty list if both sources yield nothing.
 */
suspend fun loadQuizQuestions(
    categoryId: Int?,
    subcategoryId: Int?,
    limit: Int,
    repository: DefaultDataRepository
): List<QuizQuestion> {
    // 1) Try the dedicated REST endpoint first
    try {
        val response = WordPressApi.service.getQuizQuestions(
            categoryId = categoryId,
            subcategoryId = subcategoryId,
            limit = limit
        )
        // A success flag with an empty question list is not accepted; it falls through to the
        // live-site fetch.
        if (response.success && response.questions.isNotEmpty()) {
            return response.questions
        }
    } catch (e: Exception) {
        // Any exception is logged and swallowed so that the fallback below still runs.
        Log.w("DataRepository", "REST getQuizQuestions failed: ${e.message}")
    }
    // 2) Fallback: fetch directly from the live site
    try {
        val liveQuestions = repository.fetchLiveQuizQuestionsDirect(
            categoryId = categoryId,
            subcategoryId = subcategoryId,
            limit = limit
        )
        if (liveQuestions.isNotEmpty()) {
            return liveQuestions
        }
    } catch (e: Exception) {
        Log.e("DataRepository", "Direct live questions fetch failed: ${e.message}")
    }
    // Reached when both sources threw or returned no questions.
    return emptyList()
}
