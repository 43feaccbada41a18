/*
 * Request body for the password-reset call; Gson writes it as a single "email" field.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(
    @SerializedName("email") val email: String
)
