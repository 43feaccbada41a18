package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

// Full theme configuration with light and dark colours
data class ThemeColorsConfig(
    @SerializedName("light") val light: ModeColorsConfig = ModeColorsConfig.defaultLight(),
    @SerializedName("dark") val dark: ModeColorsConfig = ModeColorsConfig.defaultDark()
)
