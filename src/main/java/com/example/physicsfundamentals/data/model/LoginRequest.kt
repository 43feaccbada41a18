package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

/**
 * username may hold either the username or the email address.
 */
data class LoginRequest(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String
)
