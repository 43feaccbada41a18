/*
 * Gson model of a quiz category with its question total and nested subcategories, each field
 * defaulting to zero or empty.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

data class QuizCategory(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    @SerializedName("total_questions") val totalQuestions: Int = 0,
    val subcategories: List<QuizSubcategory> = emptyList()
)
