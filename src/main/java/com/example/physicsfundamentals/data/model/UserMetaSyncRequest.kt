package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

/**
 * Body for sending and receiving the user's sync state.
 */
data class UserMetaSyncRequest(
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("user_identifier") val userIdentifier: String? = null,
    @SerializedName("session_token") val sessionToken: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("saved_blogs") val savedBlogs: List<WPPost>? = null,
    @SerializedName("active_labs") val activeLabs: List<String>? = null,
    @SerializedName("is_explicit_clear") val isExplicitClear: Boolean = false,
    @SerializedName("is_explicit_clear_blogs") val isExplicitClearBlogs: Boolean = false,
    @SerializedName("is_explicit_clear_labs") val isExplicitClearLabs: Boolean = false,
    @SerializedName("removed_blog_ids") val removedBlogIds: List<Int>? = null,
    @SerializedName("removed_lab_urls") val removedLabUrls: List<String>? = null,
    @SerializedName("unsaved_lab_url") val unsavedLabUrl: String? = null,
    @SerializedName("is_explicit_user_action") val isExplicitUserAction: Boolean = false,
    @SerializedName("sync_mode") val syncMode: String? = null
)
