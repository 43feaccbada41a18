/*
 * Reply wrapper holding a success flag, a count and questions.
 */
package com.example.physicsfundamentals.data.model

data class QuizQuestionsResponse(
    val success: Boolean = false,
    val count: Int = 0,
    val questions: List<QuizQuestion> = emptyList()
)
