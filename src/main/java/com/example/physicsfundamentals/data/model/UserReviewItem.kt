/*
 * Holds one user review with JSON key aliases. The user id is kept as a raw JSON element so
 * numeric, string or null ids all parse, and `getUserId` turns it into a string. A string-based
 * secondary constructor fills both the raw element and `explicitUserId` from the same value.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.annotations.SerializedName

data class UserReviewItem(
    val id: String = "",
    @SerializedName("user_id")
    val userIdRaw: JsonElement? = null,
    @SerializedName(value = "user_name", alternate = ["userName", "name"])
    val userName: String = "Physics Scholar",
    @SerializedName(value = "user_email", alternate = ["userEmail", "email"])
    val userEmail: String? = null,
    val rating: Int = 5,
    @SerializedName(value = "review_comment", alternate = ["reviewComment", "comment"])
    val reviewComment: String = "",
    @SerializedName(value = "device_info", alternate = ["deviceInfo"])
    val deviceInfo: String? = null,
    @SerializedName(value = "created_at", alternate = ["createdAt", "date"])
    val createdAt: String = "",
    val status: String = "approved",
    // String copy of user_id, if available; takes precedence over userIdRaw
    val explicitUserId: String? = null
) {
    // Helper secondary constructor for easy creation with string user_id
    constructor(
        id: String = "",
        userId: String? = null,
        userName: String = "Physics Scholar",
        userEmail: String? = null,
        rating: Int = 5,
        reviewComment: String = "",
        deviceInfo: String? = null,
        createdAt: String = "",
        status: String = "approved"
    ) : this(
        id = id,
        userIdRaw = userId?.let { JsonPrimitive(it) },
        userName = userName,
        userEmail = userEmail,
        rating = rating,
        reviewComment = reviewComment,
        deviceInfo = deviceInfo,
        createdAt = createdAt,
        status = status,
        explicitUserId = userId
    )

    // Safe getter to extract the userId as a string
    fun getUserId(): String? {
        // `explicitUserId` wins even if `userIdRaw` holds a different value, so both must stay
        // consistent when copying.
        if (explicitUserId != null) return explicitUserId
        return try {
            // Yields null when `user_id` is missing.
            userIdRaw?.let { element ->
                if (element.isJsonNull) null
                else if (element.isJsonPrimitive) element.asString
                else element.toString()
            }
        } catch (e: Exception) {
            // Any conversion failure gives null instead of throwing to the caller.
            null
        }
    }
}
