/*
 * Maps a list index to the content type computed for the string at that position.
 */
package com.example.physicsfundamentals.ui.profile

internal class LabModuleContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
