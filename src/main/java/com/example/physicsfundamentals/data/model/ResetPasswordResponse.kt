/*
 * Absent fields leave success false and message empty, as every parameter has a default.
 */
package com.example.physicsfundamentals.data.model

data class ResetPasswordResponse(
    val success: Boolean = false,
    val message: String = ""
)
