/*
 * Models a notification list reply read by Gson; missing keys keep their defaults: success true,
 * count zero, no notifications.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

data class NotificationListResponse(
    @SerializedName("success")        val success:       Boolean        = true,
    @SerializedName("count")          val count:         Int            = 0,
    @SerializedName("notifications")  val notifications: List<AppNotification> = emptyList()
)
