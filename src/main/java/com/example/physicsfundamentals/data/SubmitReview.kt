/*
 * Sends a rating and review comment to the WordPress API on the IO dispatcher and reports the
 * outcome as a Result of String, using fixed text when the server message is blank.
 */
package com.example.physicsfundamentals.data

import android.os.Build
import com.example.physicsfundamentals.data.model.SubmitReviewRequest
import com.example.physicsfundamentals.data.network.WordPressApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DefaultDataRepository.submitReviewRemote(userName: String?, userEmail: String?, userId: String?, rating: Int, reviewComment: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        // deviceInfo joins manufacturer, model and release, giving a string like "Maker Model
        // (Android 14)".
        val requestBody = SubmitReviewRequest(
            userName = userName,
            userEmail = userEmail,
            userId = userId,
            rating = rating,
            reviewComment = reviewComment,
            deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
        )
        val response = WordPressApi.service.submitReview(requestBody)
        if (response.success) {
            Result.success(response.message.ifBlank { "Thank you for your rating & review!" })
        } else {
            Result.failure(Exception(response.message.ifBlank { "Failed to submit review." }))
        }
    } catch (e: Exception) {
        // The caught exception is returned as is, so callers see its original type.
        Result.failure(e)
    }
}
