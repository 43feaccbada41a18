/*
 * Asks the server for app settings, sending the current time as the timestamp, and returns null if
 * any exception is thrown.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.AppSettingsResponse
import com.example.physicsfundamentals.data.network.WordPressApi

internal suspend fun fetchRemoteAppSettings(): AppSettingsResponse? {
    return try {
        WordPressApi.service.getAppSettings(timestamp = System.currentTimeMillis())
    } catch(e: Exception) { 
        null 
    }
}
