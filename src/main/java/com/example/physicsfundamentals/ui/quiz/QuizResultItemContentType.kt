package com.example.physicsfundamentals.ui.quiz

/**
 * Lazy-list content type source for review cards.
 *
 * Every item has a null content type.
 */
class QuizResultItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Returns null for every valid index, whatever the item holds.
     */
    override fun invoke(index: Int): Any? {
        // The item is read only so that an invalid index still fails
        items[index]
        return null
    }
}
