/*
 * Reply to an account deletion: a success flag and a message, empty by default.
 */
package com.example.physicsfundamentals.data.model

data class DeleteAccountResponse(
    val success: Boolean = false,
    val message: String = ""
)
