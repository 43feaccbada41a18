/*
 * Gson model of one multiple-choice question with four option fields and a one-based right answer,
 * turned into an option list and a clamped zero-based index.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

data class QuizQuestion(
    val id: Int = 0,
    @SerializedName("category_id") val categoryId: Int = 0,
    @SerializedName("subcategory_id") val subcategoryId: Int = 0,
    @SerializedName("question_text") val questionText: String = "",
    @SerializedName("option_1") val option1: String = "",
    @SerializedName("option_2") val option2: String = "",
    @SerializedName("option_3") val option3: String = "",
    @SerializedName("option_4") val option4: String = "",
    // One-based number of the correct option
    @SerializedName("right_answer") val rightAnswer: Int = 1,
    val explanation: String = ""
) {
    /**
     * Always four entries in fixed order, so rightAnswer 3 gives correctOptionIndex 2, and an
     * out-of-range 0 or 7 clamps to 0 or 3.
     */
    val options: List<String>
        get() = listOf(option1, option2, option3, option4)

    /** Zero-based index of the correct option */
    val correctOptionIndex: Int
        get() = (rightAnswer - 1).coerceIn(0, 3)
}
