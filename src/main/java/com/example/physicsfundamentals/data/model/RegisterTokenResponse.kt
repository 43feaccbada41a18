/*
 * Response body whose success defaults to true and message to empty when either field is absent.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

data class RegisterTokenResponse(
    @SerializedName("success") val success: Boolean = true,
    @SerializedName("message") val message: String = ""
)
