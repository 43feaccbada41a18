/*
 * Holds one theme mode's palette as eighteen hex color strings, each read by Gson from a
 * snake_case JSON key such as body_background. Every constructor parameter has a default, so
 * Kotlin emits a no-argument constructor, and a key missing from the JSON keeps its default
 * instead of becoming null. The companion builds complete dark and light fallback palettes.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

/**
 * Per-mode (light or dark) color palette.
 * All fields are color strings like "#4F46E5".
 */
data class ModeColorsConfig(
    @SerializedName("body_background")   val bodyBackground:   String = "#0B0E1A",
    @SerializedName("card_background")   val cardBackground:   String = "#161A30",
    @SerializedName("primary_text")      val primaryText:      String = "#F8FAFC",
    @SerializedName("secondary_text")    val secondaryText:    String = "#94A3B8",
    @SerializedName("heading_color")     val headingColor:     String = "#00F0FF",
    @SerializedName("link_color")        val linkColor:        String = "#00F0FF",
    @SerializedName("button_background") val buttonBackground: String = "#00F0FF",
    @SerializedName("button_text")       val buttonText:       String = "#0B0E1A",
    @SerializedName("icon_color")        val iconColor:        String = "#00F0FF",
    @SerializedName("border_color")      val borderColor:      String = "#232A4A",
    @SerializedName("input_background")  val inputBackground:  String = "#161A30",
    @SerializedName("input_text")        val inputText:        String = "#F8FAFC",
    @SerializedName("input_border")      val inputBorder:      String = "#2D244E",
    @SerializedName("selected_active")   val selectedActive:   String = "#00F0FF",
    @SerializedName("success_color")     val successColor:     String = "#10B981",
    @SerializedName("error_color")       val errorColor:       String = "#EF4444",
    @SerializedName("warning_color")     val warningColor:     String = "#F59E0B",
    @SerializedName("progress_bar")      val progressBar:      String = "#00F0FF"
) {
    // defaultDark repeats every constructor default, so defaultDark() is structurally equal to
    // ModeColorsConfig(). A default changed in one place must be changed in the other to keep them
    // in step. defaultLight sets all eighteen fields, and shares only the success, error and
    // warning values with the dark palette, so those three status colors match across modes. Each
    // call builds a new immutable instance, and because data class equality is structural, results
    // can be compared with ==.
    companion object {
        /** Dark-mode fallback palette */
        fun defaultDark(): ModeColorsConfig = ModeColorsConfig(
            bodyBackground   = "#0B0E1A",
            cardBackground   = "#161A30",
            primaryText      = "#F8FAFC",
            secondaryText    = "#94A3B8",
            headingColor     = "#00F0FF",
            linkColor        = "#00F0FF",
            buttonBackground = "#00F0FF",
            buttonText       = "#0B0E1A",
            iconColor        = "#00F0FF",
            borderColor      = "#232A4A",
            inputBackground  = "#161A30",
            inputText        = "#F8FAFC",
            inputBorder      = "#2D244E",
            selectedActive   = "#00F0FF",
            successColor     = "#10B981",
            errorColor       = "#EF4444",
            warningColor     = "#F59E0B",
            progressBar      = "#00F0FF"
        )

        /** Light-mode fallback palette */
        fun defaultLight(): ModeColorsConfig = ModeColorsConfig(
            bodyBackground   = "#F8FAFC",
            cardBackground   = "#FFFFFF",
            primaryText      = "#0F172A",
            secondaryText    = "#64748B",
            headingColor     = "#4F46E5",
            linkColor        = "#4F46E5",
            buttonBackground = "#4F46E5",
            buttonText       = "#FFFFFF",
            iconColor        = "#4F46E5",
            borderColor      = "#E2E8F0",
            inputBackground  = "#FFFFFF",
            inputText        = "#0F172A",
            inputBorder      = "#CBD5E1",
            selectedActive   = "#4F46E5",
            successColor     = "#10B981",
            errorColor       = "#EF4444",
            warningColor     = "#F59E0B",
            progressBar      = "#4F46E5"
        )
    }
}
