/*
 * Gson model of a subcategory, with its question count read from question_count.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

data class QuizSubcategory(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    @SerializedName("question_count") val questionCount: Int = 0
)
