/*
 * Turns a loosely shaped settings JSON object into an AppSettingsResponse. deserialize tries
 * several spellings for each setting, and the helpers return the first usable value. getBool
 * coerces booleans, numbers and strings, getString skips blank values, and getHex keeps only short
 * or long "#" colour strings. Theme colours are parsed per mode through parseModeColors, which
 * starts from the matching light or dark defaults. Any value that is missing or unusable falls
 * back to a default rather than failing.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class AppSettingsResponseDeserializer : JsonDeserializer<AppSettingsResponse> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext
    ): AppSettingsResponse {
        // Null, JSON null, arrays and bare primitives all produce the constructor defaults, so
        // nothing is locked in that case.
        if (json == null || json.isJsonNull || !json.isJsonObject) {
            return AppSettingsResponse()
        }
        val obj = json.asJsonObject

        // A JSON null under "theme_colors" is a non-null JsonElement, so the elvis does not reach
        // "themeColors". A present but non-object value there also leaves both modes at their
        // defaults.
        val themeColorsElement = obj.get("theme_colors") ?: obj.get("themeColors")
        val themeColors = if (themeColorsElement != null && themeColorsElement.isJsonObject) {
            val themeObj = themeColorsElement.asJsonObject
            ThemeColorsConfig(
                light = parseModeColors(themeObj.get("light"), ModeColorsConfig.defaultLight()),
                dark = parseModeColors(themeObj.get("dark"), ModeColorsConfig.defaultDark())
            )
        } else {
            ThemeColorsConfig()
        }

        // These defaults differ from the data class: a missing key locks simulators, games,
        // calculators and quizzes, but not blogs. latestAppVersion falls back to app_version_min
        // when no other version key is present. For quotes, the short keys are checked before the
        // physics_app_ ones.
        return AppSettingsResponse(
            lockSimulators = getBool(obj, arrayOf("lock_simulators", "lockSimulators", "pam_lock_simulators"), true),
            lockGames = getBool(obj, arrayOf("lock_games", "lockGames", "pam_lock_games"), true),
            lockCalculators = getBool(obj, arrayOf("lock_calculators", "lockCalculators", "pam_lock_calculators"), true),
            lockQuizzes = getBool(obj, arrayOf("lock_quizzes", "lockQuizzes", "pam_lock_quizzes"), true),
            lockBlogs = getBool(obj, arrayOf("lock_blogs", "lockBlogs", "pam_lock_blogs"), false),
            quoteText = getString(obj, "quote_text", "quoteText", "physics_app_quote_text", "physicsAppQuoteText"),
            quoteAuthor = getString(obj, "quote_author", "quoteAuthor", "physics_app_quote_author", "physicsAppQuoteAuthor"),
            serverTime = getString(obj, "server_time", "serverTime"),
            appVersionMin = getString(obj, "app_version_min", "appVersionMin"),
            latestAppVersion = getString(obj, "latest_app_version", "latestAppVersion", "latest_version", "latestVersion", "app_version_min"),
            appUpdateUrl = getString(obj, "app_update_url", "appUpdateUrl", "apk_download_url", "apkDownloadUrl", "update_url"),
            appUpdateNotes = getString(obj, "app_update_notes", "appUpdateNotes", "update_notes", "updateNotes", "changelog", "release_notes"),
            isForceUpdate = getBool(obj, arrayOf("app_update_force", "appUpdateForce", "isForceUpdate", "force_update", "forceUpdate"), false),
            themeColors = themeColors
        )
    }

    // Accepts booleans, numbers (non-zero is true) and strings like "1", "true", "yes", "on".
    private fun getBool(obj: JsonObject, keys: Array<String>, default: Boolean): Boolean {
        // Keys are tried in order, and null or JSON-null entries move on to the next key. Objects
        // and arrays also move on, as does any exception thrown while reading.
        for (key in keys) {
            val element = obj.get(key)
            if (element != null && !element.isJsonNull) {
                try {
                    if (element.isJsonPrimitive) {
                        val prim = element.asJsonPrimitive
                        if (prim.isBoolean) return prim.asBoolean
                        // asInt truncates, so 0.5 reads as 0 and gives false, while 2 gives true.
                        if (prim.isNumber) return prim.asInt != 0
                        val s = prim.asString.trim().lowercase()
                        // The first primitive string found decides the result, with no fallback to
                        // later keys. For example, "no" or "enabled" both return false here, not
                        // the default.
                        return s == "1" || s == "true" || s == "yes" || s == "on"
                    }
                } catch (e: Exception) {}
            }
        }
        return default
    }

    /**
     * Returns the first primitive whose trimmed text is non-empty. A number such as 3 comes back
     * as "3". A blank string or a non-primitive passes on to the next key, and null means no key
     * qualified.
     */
    private fun getString(obj: JsonObject, vararg keys: String): String? {
        for (key in keys) {
            val element = obj.get(key)
            if (element != null && !element.isJsonNull) {
                try {
                    if (element.isJsonPrimitive) {
                        val s = element.asString.trim()
                        if (s.isNotEmpty()) return s
                    }
                } catch (e: Exception) {}
            }
        }
        return null
    }

    private fun parseModeColors(element: JsonElement?, default: ModeColorsConfig): ModeColorsConfig {
        // Missing or non-object mode data returns the whole default. Otherwise each colour is
        // taken separately, so a partial object overrides only the keys it supplies.
        if (element == null || !element.isJsonObject) return default
        val obj = element.asJsonObject
        return ModeColorsConfig(
            bodyBackground = getHex(obj, arrayOf("body_background", "bodyBackground"), default.bodyBackground),
            cardBackground = getHex(obj, arrayOf("card_background", "cardBackground"), default.cardBackground),
            primaryText = getHex(obj, arrayOf("primary_text", "primaryText"), default.primaryText),
            secondaryText = getHex(obj, arrayOf("secondary_text", "secondaryText"), default.secondaryText),
            headingColor = getHex(obj, arrayOf("heading_color", "headingColor"), default.headingColor),
            linkColor = getHex(obj, arrayOf("link_color", "linkColor"), default.linkColor),
            buttonBackground = getHex(obj, arrayOf("button_background", "buttonBackground"), default.buttonBackground),
            buttonText = getHex(obj, arrayOf("button_text", "buttonText"), default.buttonText),
            iconColor = getHex(obj, arrayOf("icon_color", "iconColor"), default.iconColor),
            borderColor = getHex(obj, arrayOf("border_color", "borderColor"), default.borderColor),
            inputBackground = getHex(obj, arrayOf("input_background", "inputBackground"), default.inputBackground),
            inputText = getHex(obj, arrayOf("input_text", "inputText"), default.inputText),
            inputBorder = getHex(obj, arrayOf("input_border", "inputBorder"), default.inputBorder),
            selectedActive = getHex(obj, arrayOf("selected_active", "selectedActive"), default.selectedActive),
            successColor = getHex(obj, arrayOf("success_color", "successColor"), default.successColor),
            errorColor = getHex(obj, arrayOf("error_color", "errorColor"), default.errorColor),
            warningColor = getHex(obj, arrayOf("warning_color", "warningColor"), default.warningColor),
            progressBar = getHex(obj, arrayOf("progress_bar", "progressBar"), default.progressBar)
        )
    }

    // Only "#RGB" or "#RRGGBB" values are taken; anything else falls back to the default.
    private fun getHex(obj: JsonObject, keys: Array<String>, default: String): String {
        // JsonNull is not a primitive, so it is skipped here without an explicit null check.
        for (key in keys) {
            val element = obj.get(key)
            if (element != null && element.isJsonPrimitive) {
                val s = element.asString.trim()
                // Only the leading "#" and the length are checked. "#abc" and "#a1b2c3" pass,
                // while "#abcd" or "abc123" fall through to the next key.
                if (s.startsWith("#") && (s.length == 7 || s.length == 4)) {
                    return s
                }
            }
        }
        return default
    }
}
