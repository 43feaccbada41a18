package com.example.physicsfundamentals.ui.home

// Maps a list index to the content type of the item at that index.
class FeaturedSectionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Throws when i is out of range; a null result is allowed.
        return contentType(items[i])
    }
}
