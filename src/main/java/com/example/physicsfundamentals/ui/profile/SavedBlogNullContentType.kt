/*
 * Content-type function that returns null for every saved post.
 */
package com.example.physicsfundamentals.ui.profile

import com.example.physicsfundamentals.data.model.WPPost

internal val SavedBlogNullContentType: (WPPost) -> Any? = { null }
