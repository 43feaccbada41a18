package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

/**
 * Text field that may come back as either a plain string or an object
 * with {"rendered": "..."}. The custom deserializer normalizes both forms.
 */
data class RenderedText(
    @SerializedName("rendered") val rendered: String = ""
)
