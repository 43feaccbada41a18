package com.example.physicsfundamentals.data.model

/**
 * API response wrapper for the quiz category list.
 */
data class QuizCategoriesResponse(
    val success: Boolean = false,
    val count: Int = 0,
    val categories: List<QuizCategory> = emptyList()
)
