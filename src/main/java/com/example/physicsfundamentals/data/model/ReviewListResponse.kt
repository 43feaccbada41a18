package com.example.physicsfundamentals.data.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The success flag may arrive under "success" or "status", as either a
 * string ("success") or a boolean (true/false).
 */
data class ReviewListResponse(
    @SerializedName(value = "success", alternate = ["status"]) val statusOrSuccess: JsonElement? = null,
    val count: Int = 0,
    val reviews: List<UserReviewItem> = emptyList()
) {
    /**
     * Helper to determine if response was successful regardless of status format
     */
    fun isSuccess(): Boolean {
        return try {
            // A missing flag falls back to whether any reviews arrived. Numbers, objects and
            // arrays count as failure.
            when {
                // If status is null, check if we have reviews
                statusOrSuccess == null -> reviews.isNotEmpty()
                // If status is a string "success" or "true"
                statusOrSuccess.isJsonPrimitive && statusOrSuccess.asJsonPrimitive.isString -> {
                    // Case-insensitive match, so "SUCCESS" and "True" pass, but "ok" or "1" fail.
                    val strValue = statusOrSuccess.asString
                    strValue.equals("success", ignoreCase = true) || 
                    strValue.equals("true", ignoreCase = true)
                }
                // If status is a boolean
                statusOrSuccess.isJsonPrimitive && statusOrSuccess.asJsonPrimitive.isBoolean -> {
                    statusOrSuccess.asBoolean
                }
                else -> false
            }
        } catch (e: Exception) {
            // On any read error, fall back to the same rule as a missing flag.
            reviews.isNotEmpty()
        }
    }
}
