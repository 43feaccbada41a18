package com.example.physicsfundamentals.ui.common

// Default content type: every item maps to null.
object NotificationInboxDialogItemNullContentType : Function1<Any?, Nothing?> {
    /**
     * The Nothing? return type means null is the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
