/*
 * Describes a user record whose fields are all optional, where the identifier can arrive as
 * user_identifier or public_id and the token as session_token or token.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

data class UserPayload(
    val id: String? = null,
    val username: String? = null,
    val email: String? = null,
    val displayName: String? = null,

    @SerializedName("user_identifier")
    val userIdentifier: String? = null,

    @SerializedName("public_id")
    val publicId: String? = null,

    @SerializedName("session_token")
    val sessionToken: String? = null,

    @SerializedName("token")
    val token: String? = null
)
