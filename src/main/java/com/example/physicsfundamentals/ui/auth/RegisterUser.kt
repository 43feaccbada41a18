/*
 * Sends username, email and password to the shared view model to create an account and applies the
 * outcome to the form state, following the same steps as loginUser but with its own fallback
 * message.
 */
package com.example.physicsfundamentals.ui.auth

import androidx.compose.runtime.MutableState

import com.example.physicsfundamentals.ui.SharedViewModel

suspend fun registerUser(
    model: SharedViewModel,
    onAuthSuccess: () -> Unit,
    onDismiss: () -> Unit,
    username: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    val result = model.registerUser(
        username = username.value,
        email = email.value,
        password = password.value
    )
    // Reset ahead of fold so that either branch ends with submitting set to false.
    isSubmitting.value = false
    result.fold(
        onSuccess = {
            onAuthSuccess()
            onDismiss()
        },
        onFailure = { error ->
            errorMessage.value = error.message ?: "Registration failed"
        }
    )
}
