package com.example.physicsfundamentals.ui.quiz

/**
 * Lazy-list key source for review cards shown after submitting a quiz.
 */
class QuizResultItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
    // Throws IndexOutOfBoundsException when index is outside the items list.
    return key(index, items[index])
}
}
