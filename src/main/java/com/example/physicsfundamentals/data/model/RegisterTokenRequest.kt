/*
 * Gson request body pairing a device id with a token; platform defaults to "android" unless given.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

data class RegisterTokenRequest(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("token") val token: String,
    @SerializedName("platform") val platform: String = "android"
)
