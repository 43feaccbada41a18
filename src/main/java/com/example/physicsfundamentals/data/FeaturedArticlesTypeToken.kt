/*
 * Captures List<WPPost> as a runtime type for Gson deserialization.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.WPPost
import com.google.gson.reflect.TypeToken

class FeaturedArticlesTypeToken : TypeToken<List<WPPost>>()
