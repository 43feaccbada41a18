package com.example.physicsfundamentals.ui.quiz

/**
 * The views of the quiz screen.
 */
enum class QuizViewState {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal comparisons.
     */
    SETUP,
    ACTIVE_QUIZ,
    RESULTS_REVIEW
}
