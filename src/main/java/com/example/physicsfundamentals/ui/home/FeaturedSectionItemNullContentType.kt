package com.example.physicsfundamentals.ui.home

// Default content type for featured items: none.
object FeaturedSectionItemNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(it: Any?): Nothing? = null
}
