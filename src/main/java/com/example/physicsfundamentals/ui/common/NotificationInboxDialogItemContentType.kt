/*
 * Turns a per-notification content-type function into a lookup by list index.
 */
package com.example.physicsfundamentals.ui.common

import com.example.physicsfundamentals.data.model.AppNotification

class NotificationInboxDialogItemContentType(
    private val contentType: (AppNotification) -> Any?,
    private val items: List<AppNotification>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
