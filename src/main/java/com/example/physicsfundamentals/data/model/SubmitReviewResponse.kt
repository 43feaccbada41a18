package com.example.physicsfundamentals.data.model

/**
 * Response from review submission endpoint
 */
data class SubmitReviewResponse(
    val success: Boolean = false,
    val message: String = "",
    val review: UserReviewItem? = null
)
