/*
 * Builds the Gson instance that routes four model types through their tolerant custom
 * deserializers and accepts loosely formatted JSON.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Creates a lenient Gson instance with the tolerant type adapters registered.
 */
fun createResilientGson(): Gson {
    // Lenient mode lets the reader accept non-standard JSON that strict parsing would reject.
    return GsonBuilder()
        .registerTypeAdapter(RenderedText::class.java, RenderedTextDeserializer())
        .registerTypeAdapter(WPPost::class.java, WPPostDeserializer())
        .registerTypeAdapter(UserMetaSyncResponse::class.java, UserMetaSyncResponseDeserializer())
        .registerTypeAdapter(AppSettingsResponse::class.java, AppSettingsResponseDeserializer())
        .setLenient()
        .create()
}
