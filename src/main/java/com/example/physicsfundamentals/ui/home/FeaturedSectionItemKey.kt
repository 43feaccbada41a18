package com.example.physicsfundamentals.ui.home

// Maps a list index to the key of the item at that index.
class FeaturedSectionItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // Throws when i is out of range; key must never return null.
        return key(items[i])
    }
}
