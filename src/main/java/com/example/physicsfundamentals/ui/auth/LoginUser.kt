/*
 * Submits the entered credentials through the shared view model and applies the result to the
 * form: success runs the auth callbacks, failure stores a message to display.
 */
package com.example.physicsfundamentals.ui.auth

import androidx.compose.runtime.MutableState

import com.example.physicsfundamentals.ui.SharedViewModel

suspend fun loginUser(
    model: SharedViewModel,
    onAuthSuccess: () -> Unit,
    onDismiss: () -> Unit,
    username: MutableState<String>,
    password: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    val result = model.loginUser(usernameOrEmail = username.value, password = password.value)
    // Cleared before branching, so the submitting flag becomes false on both outcomes.
    isSubmitting.value = false
    result.fold(
        onSuccess = {
            onAuthSuccess()
            onDismiss()
        },
        onFailure = { error ->
            errorMessage.value = error.message ?: "Login failed"
        }
    )
}
