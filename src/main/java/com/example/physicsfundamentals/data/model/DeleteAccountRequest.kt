/*
 * Request body naming the account to delete by up to four optional identifiers under snake_case
 * JSON keys.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so callers set only the identifiers they have.
 */
data class DeleteAccountRequest(
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("user_identifier") val userIdentifier: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("email") val email: String? = null
)
