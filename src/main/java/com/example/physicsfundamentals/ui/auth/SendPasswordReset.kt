/*
 * Requests a password reset for the trimmed email through the shared view model and writes the
 * outcome into either the success or the error message state.
 */
package com.example.physicsfundamentals.ui.auth

import androidx.compose.runtime.MutableState

import com.example.physicsfundamentals.ui.SharedViewModel

suspend fun sendPasswordReset(
    model: SharedViewModel,
    email: MutableState<String>,
    isResetLoading: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    errorMessage: MutableState<String?>
) {
    val result = model.requestPasswordReset(email.value.trim())
    isResetLoading.value = false
    result.fold(
        onSuccess = { message ->
            successMessage.value = message ?: "Password reset instructions sent!"
        },
        onFailure = { error ->
            errorMessage.value = error.message ?: "Failed to send reset link."
        }
    )
}
