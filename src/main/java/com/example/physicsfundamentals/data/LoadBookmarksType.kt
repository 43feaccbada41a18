/*
 * Subclassing TypeToken keeps the List<WPPost> type for Gson deserialization.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.WPPost
import com.google.gson.reflect.TypeToken

private class LoadBookmarksType : TypeToken<List<WPPost>>()
