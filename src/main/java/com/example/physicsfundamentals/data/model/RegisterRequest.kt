/*
 * Registration request body in which username, email and password are required, while display_name
 * and nickname are nullable and default to null.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    @SerializedName("username") val username: String,
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("nickname") val nickname: String? = null
)
