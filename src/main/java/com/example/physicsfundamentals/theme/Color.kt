package com.example.physicsfundamentals.theme

import androidx.compose.ui.graphics.Color

// ── Dark colour scheme ───────────────────────────────────────────────────────
val DarkBackground         = Color(0xFF0B0E1A)  // body background
val DarkSurface            = Color(0xFF161A30)  // card background
val DarkSurfaceVariant     = Color(0xFF232A4A)  // card borders / dividers
val DarkPrimary            = Color(0xFF00F0FF)  // links, headings, buttons, icons
val DarkSecondary          = Color(0xFF06B6D4)
val DarkTertiary           = Color(0xFFF59E0B)  // warning colour
val DarkOnBackground       = Color(0xFFF8FAFC)  // primary text
val DarkOnSurface          = Color(0xFFE2E8F0)  // secondary text
val DarkOnPrimary          = Color(0xFF0B0E1A)  // text ON coloured buttons

// ── Light colour scheme ──────────────────────────────────────────────────────
val LightBackground        = Color(0xFFF8FAFC)  // body background
val LightSurface           = Color(0xFFFFFFFF)  // card background
val LightSurfaceVariant    = Color(0xFFF1F5F9)  // card borders / dividers
val LightPrimary           = Color(0xFF4F46E5)  // links, headings, buttons, icons
val LightSecondary         = Color(0xFF0EA5E9)
val LightTertiary          = Color(0xFFD97706)  // warning colour
val LightOnBackground      = Color(0xFF0F172A)  // primary text
val LightOnSurface         = Color(0xFF334155)  // secondary text
val LightOnPrimary         = Color(0xFFFFFFFF)  // text ON coloured buttons

/**
 * Parses a hex colour string (e.g. "#f8f9fa" or "#f8f9faff") into a Compose Color.
 * Returns [fallback] if the string is null, blank, or malformed.
 */
fun parseHexColor(hexString: String?, fallback: Color): Color {
    if (hexString.isNullOrBlank()) return fallback
    return try {
        // Trimming happens before the "#" is removed, so " #abc " still parses; a string without
        // "#" is accepted too.
        val cleanHex = hexString.trim().removePrefix("#")
        val parsed = when (cleanHex.length) {
            // Short form doubles each digit, so "abc" becomes "#aabbcc"; any other length than 3,
            // 6 or 8 (e.g. 4) returns the fallback.
            3    -> "#${cleanHex[0]}${cleanHex[0]}${cleanHex[1]}${cleanHex[1]}${cleanHex[2]}${cleanHex[2]}"
            6    -> "#$cleanHex"
            8    -> "#$cleanHex"
            else -> return fallback
        }
        // parseColor throws IllegalArgumentException on non-hex digits, which the catch turns into
        // the fallback.
        Color(android.graphics.Color.parseColor(parsed))
    } catch (_: Exception) {
        fallback
    }
}
