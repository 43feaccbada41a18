package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

// Configuração completa de tema com cores para claro e escuro
data class ThemeColorsConfig(
    @SerializedName("light") val light: ModeColorsConfig = ModeColorsConfig.defaultLight(),
    @SerializedName("dark") val dark: ModeColorsConfig = ModeColorsConfig.defaultDark()
)
