/*
 * Carries a user metadata sync result: a success flag, an optional message, two id forms, saved
 * posts and active lab names, each defaulted to false or null.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

data class UserMetaSyncResponse(
    val success: Boolean = false,
    val message: String? = null,

    @SerializedName("user_id")
    val userId: String? = null,

    @SerializedName("user_identifier")
    val userIdentifier: String? = null,

    @SerializedName("saved_blogs")
    val savedBlogs: List<WPPost>? = null,

    @SerializedName("active_labs")
    val activeLabs: List<String>? = null
)
