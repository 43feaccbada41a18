/*
 * Gson adapter that reads a JSON null, string, number, boolean or object into RenderedText and
 * writes it back as an object with one "rendered" property. Deserializing never throws: any
 * failure yields empty text.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class RenderedTextDeserializer : JsonDeserializer<RenderedText>, JsonSerializer<RenderedText> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): RenderedText {
        if (json == null || json.isJsonNull) return RenderedText("")

        return try {
            when {
                json.isJsonObject -> {
                    val obj = json.asJsonObject

                    // Takes the first member present among rendered, title and text, e.g.
                    // {"title":"Work"} gives "Work"; an explicit JSON null member makes asString
                    // throw, so the catch returns empty text.
                    val rendered =
                        obj["rendered"]?.asString
                            ?: obj["title"]?.asString
                            ?: obj["text"]?.asString
                            ?: ""

                    RenderedText(rendered)
                }

                // Numbers and booleans also land here, as their string form, e.g. 5 becomes "5".
                json.isJsonPrimitive -> {
                    RenderedText(json.asString)
                }

                else -> {
                    // Unknown format — safest fallback
                    RenderedText(json.toString())
                }
            }
        } catch (e: Exception) {
            // Never fail because of one malformed field
            RenderedText("")
        }
    }

    override fun serialize(
        src: RenderedText?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        val obj = JsonObject()
        // A null source is written as {"rendered": ""}.
        obj.addProperty("rendered", src?.rendered ?: "")
        return obj
    }
}
