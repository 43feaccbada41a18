package com.example.physicsfundamentals.data.model

/** Resposta consolidada com os módulos interativos */
data class UnifiedModulesResponse(
    val simulators: List<InteractiveItem>? = null,
    val games: List<InteractiveItem>? = null,
    val calculators: List<InteractiveItem>? = null,
    val quizzes: List<InteractiveItem>? = null
)
