/*
 * Gson-mapped request body for a bookmark action, carrying several optional ways to name the user,
 * two optional tokens, the post id and an action string.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so callers fill in only what they hold; postId starts at 0 and action
 * at "toggle".
 */
data class BookmarkToggleRequest(
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("user_identifier") val userIdentifier: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("post_id") val postId: Int = 0,
    @SerializedName("action") val action: String = "toggle",
    @SerializedName("token") val token: String? = null,
    @SerializedName("session_token") val sessionToken: String? = null
)
