/*
 * Asks the WordPress API on the IO dispatcher to email a password reset and wraps the outcome in a
 * Result of String, replacing a blank server message with default text.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.ResetPasswordRequest
import com.example.physicsfundamentals.data.network.WordPressApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DefaultDataRepository.requestPasswordResetRemote(email: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        val response = WordPressApi.service.resetPassword(
            ResetPasswordRequest(email = email)
        )
        if (response.success) {
            Result.success(response.message.ifBlank { "Password reset email sent successfully." })
        } else {
            Result.failure(Exception(response.message.ifBlank { "Unable to send reset email. Please check your address." }))
        }
    } catch (e: Exception) {
        // Any thrown error, including HTTP errors, becomes a failure carrying its message.
        Result.failure(Exception(e.message ?: "Network error. Please try again."))
    }
}
