/*
 * Holds the app settings delivered as JSON: per-section lock flags, a quote, version and update
 * details, and light and dark theme colours. When Gson maps this class by reflection, each field
 * accepts its primary key or any listed alternate. AppSettingsResponseDeserializer in this package
 * keeps its own key lists and defaults, which can differ from the ones here.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so AppSettingsResponse() yields nothing locked, no quote or
 * version data, no forced update and default theme colours. The deserializer returns exactly this
 * when its input is not a JSON object.
 */
data class AppSettingsResponse(
    @SerializedName(value = "lock_simulators", alternate = ["lockSimulators", "pam_lock_simulators"])
    val lockSimulators: Boolean = false,

    @SerializedName(value = "lock_games", alternate = ["lockGames", "pam_lock_games"])
    val lockGames: Boolean = false,

    @SerializedName(value = "lock_calculators", alternate = ["lockCalculators", "pam_lock_calculators"])
    val lockCalculators: Boolean = false,

    @SerializedName(value = "lock_quizzes", alternate = ["lockQuizzes", "pam_lock_quizzes"])
    val lockQuizzes: Boolean = false,

    @SerializedName(value = "lock_blogs", alternate = ["lockBlogs", "pam_lock_blogs"])
    val lockBlogs: Boolean = false,

    @SerializedName(value = "physics_app_quote_text", alternate = ["quote_text", "quoteText", "physicsAppQuoteText"])
    val quoteText: String? = null,

    @SerializedName(value = "physics_app_quote_author", alternate = ["quote_author", "quoteAuthor", "physicsAppQuoteAuthor"])
    val quoteAuthor: String? = null,

    @SerializedName("server_time")
    val serverTime: String? = null,

    @SerializedName("app_version_min")
    val appVersionMin: String? = null,

    @SerializedName(value = "latest_app_version", alternate = ["latestAppVersion", "latest_version", "latestVersion"])
    val latestAppVersion: String? = null,

    @SerializedName(value = "app_update_url", alternate = ["appUpdateUrl", "apk_download_url", "apkDownloadUrl", "update_url"])
    val appUpdateUrl: String? = null,

    @SerializedName(value = "app_update_notes", alternate = ["appUpdateNotes", "update_notes", "updateNotes", "changelog", "release_notes"])
    val appUpdateNotes: String? = null,

    @SerializedName(value = "app_update_force", alternate = ["appUpdateForce", "isForceUpdate", "force_update", "forceUpdate"])
    val isForceUpdate: Boolean = false,

    @SerializedName(value = "theme_colors", alternate = ["themeColors"])
    val themeColors: ThemeColorsConfig = ThemeColorsConfig()
)
