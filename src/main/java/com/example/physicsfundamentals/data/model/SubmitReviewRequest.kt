package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request body for submitting a user review
 */
data class SubmitReviewRequest(
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("user_email") val userEmail: String? = null,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("rating") val rating: Int = 5,
    @SerializedName("review_comment") val reviewComment: String,
    @SerializedName("device_info") val deviceInfo: String? = null
)
