package com.example.physicsfundamentals.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.example.physicsfundamentals.data.model.ModeColorsConfig

// ── CompositionLocal for all mode colours ────────────────────────────────────
// Provides all 18 mode colour tokens so every screen can access them.
// Usage inside any composable:
//   val colors = LocalAppThemeColors.current
//   Text(color = colors.primaryText)
//   Card(colors = CardDefaults.cardColors(containerColor = colors.cardBackground))

/**
 * Dark defaults, seen only by composables outside PhysicsFundamentalsTheme; they match the dark
 * fallbacks below, so content without the theme renders as dark mode. Being static, providing new
 * tokens recomposes the whole subtree.
 */
val LocalAppThemeColors = staticCompositionLocalOf {
    AppThemeTokens(
        bodyBackground = DarkBackground,
        cardBackground = DarkSurface,
        primaryText = DarkOnBackground,
        secondaryText = DarkOnSurface,
        headingColor = DarkPrimary,
        linkColor = DarkPrimary,
        buttonBackground = DarkPrimary,
        buttonText = DarkOnPrimary,
        iconColor = DarkPrimary,
        borderColor = DarkSurfaceVariant,
        inputBackground = DarkSurface,
        inputText = DarkOnBackground,
        inputBorder = Color(0xFF2D244E),
        selectedActive = DarkPrimary,
        successColor = Color(0xFF10B981),
        errorColor = Color(0xFFEF4444),
        warningColor = DarkTertiary,
        progressBar = DarkPrimary
    )
}

/**
 * PhysicsFundamentalsTheme with full mode colour support.
 *
 * Colour priority (highest first):
 *  1. Explicitly passed [config]
 *  2. The mode's default [ModeColorsConfig]
 *  3. The constants in Color.kt — used for any missing or malformed hex value
 *
 * The [LocalAppThemeColors] CompositionLocal is provided so every child
 * composable can access ALL mode colours, including ones not mapped to the
 * M3 color scheme (e.g. inputBackground, linkColor, successColor, etc.).
 */
@Composable
fun PhysicsFundamentalsTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    config: ModeColorsConfig? = null,
    content: @Composable () -> Unit
) {
    // Use the passed config if available; otherwise the mode's default config.
    val cfg = config ?: if (darkTheme) ModeColorsConfig.defaultDark() else ModeColorsConfig.defaultLight()

    // Parse each mode-colour hex string → Compose Color, falling back to Color.kt values.
    val bodyBg        = parseHexColor(cfg.bodyBackground,  if (darkTheme) DarkBackground  else LightBackground)
    // A passed config fully replaces the mode default. Any of its fields that is null, blank or
    // malformed falls straight to the Color.kt constant here, never to defaultDark() or
    // defaultLight().
    val cardBg        = parseHexColor(cfg.cardBackground,  if (darkTheme) DarkSurface     else LightSurface)
    val primaryText   = parseHexColor(cfg.primaryText,     if (darkTheme) DarkOnBackground else LightOnBackground)
    val secondaryText = parseHexColor(cfg.secondaryText,   if (darkTheme) DarkOnSurface   else LightOnSurface)
    val headingColor  = parseHexColor(cfg.headingColor,    if (darkTheme) DarkPrimary     else LightPrimary)
    val linkColor     = parseHexColor(cfg.linkColor,       if (darkTheme) DarkPrimary     else LightPrimary)
    val btnBg         = parseHexColor(cfg.buttonBackground,if (darkTheme) DarkPrimary     else LightPrimary)
    // Light fallback is Color.White rather than LightOnPrimary; both are 0xFFFFFFFF, so changing
    // LightOnPrimary alone does not change this.
    val btnText       = parseHexColor(cfg.buttonText,      if (darkTheme) DarkOnPrimary   else Color.White)
    val iconColor     = parseHexColor(cfg.iconColor,       if (darkTheme) DarkPrimary     else LightPrimary)
    val borderColor   = parseHexColor(cfg.borderColor,     if (darkTheme) DarkSurfaceVariant else LightSurfaceVariant)
    val inputBg       = parseHexColor(cfg.inputBackground, if (darkTheme) DarkSurface     else LightSurface)
    val inputText     = parseHexColor(cfg.inputText,       if (darkTheme) DarkOnBackground else LightOnBackground)
    // Input border fallbacks have no Color.kt constant; the dark value repeats the one in
    // LocalAppThemeColors, so keep both in step.
    val inputBorder   = parseHexColor(cfg.inputBorder,     if (darkTheme) Color(0xFF2D244E) else Color(0xFFCBD5E1))
    val selectedActive= parseHexColor(cfg.selectedActive,  if (darkTheme) DarkPrimary     else LightPrimary)
    // Success and error fall back to the same colour in both modes.
    val successColor  = parseHexColor(cfg.successColor,    Color(0xFF10B981))
    val errorColor    = parseHexColor(cfg.errorColor,      Color(0xFFEF4444))
    val warningColor  = parseHexColor(cfg.warningColor,    if (darkTheme) DarkTertiary    else LightTertiary)
    val progressBar   = parseHexColor(cfg.progressBar,     if (darkTheme) DarkPrimary     else LightPrimary)

    // ── Build M3 ColorScheme (used for M3 widgets like TopAppBar, NavigationBar) ─────
    val colorScheme: ColorScheme = if (darkTheme) {
        // The dark and light branches map the same tokens; the base scheme only decides the roles
        // left unset here, such as the container colours. onSurface takes secondaryText, so M3
        // text on surfaces defaults to the secondary colour, and onError is always white whatever
        // the config says.
        darkColorScheme(
            primary          = btnBg,
            onPrimary        = btnText,
            secondary        = iconColor,
            tertiary         = warningColor,
            background       = bodyBg,
            onBackground     = primaryText,
            surface          = cardBg,
            onSurface        = secondaryText,
            surfaceVariant   = borderColor,
            onSurfaceVariant = secondaryText,
            error            = errorColor,
            onError          = Color.White,
        outline          = borderColor,
        )
    } else {
        // Keep this mapping identical to the dark branch; a role added to one branch must be added
        // to the other.
        lightColorScheme(
            primary          = btnBg,
            onPrimary        = btnText,
            secondary        = iconColor,
            tertiary         = warningColor,
            background       = bodyBg,
            onBackground     = primaryText,
            surface          = cardBg,
            onSurface        = secondaryText,
            surfaceVariant   = borderColor,
            onSurfaceVariant = secondaryText,
            error            = errorColor,
            onError          = Color.White,
        outline          = borderColor,
        )
    }

    // ── Build the extended token bundle (all 18 mode colour tokens) ───────────
    val tokens = AppThemeTokens(
        bodyBackground   = bodyBg,
        cardBackground   = cardBg,
        primaryText      = primaryText,
        secondaryText    = secondaryText,
        headingColor     = headingColor,
        linkColor        = linkColor,
        buttonBackground = btnBg,
        buttonText       = btnText,
        iconColor        = iconColor,
        borderColor      = borderColor,
        inputBackground  = inputBg,
        inputText        = inputText,
        inputBorder      = inputBorder,
        selectedActive   = selectedActive,
        successColor     = successColor,
        errorColor       = errorColor,
        warningColor     = warningColor,
        progressBar      = progressBar
    )

    // CompositionLocalProvider makes `tokens` available to every child composable via LocalAppThemeColors.current
    CompositionLocalProvider(LocalAppThemeColors provides tokens) {
        // MaterialTheme sits inside the provider so content sees both the M3 scheme and the full
        // token set; M3 widgets read only the colours mapped above.
        MaterialTheme(
            colorScheme = colorScheme,
            typography  = Typography,
            content     = content
        )
    }
}
