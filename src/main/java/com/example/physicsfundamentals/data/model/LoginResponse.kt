/*
 * Login reply holding a success flag, a message, and an optional user payload.
 */
package com.example.physicsfundamentals.data.model

data class LoginResponse(
    val success: Boolean = false,
    val message: String = "",
    val user: UserPayload? = null
)
