/*
 * Maps a list index to the key function's result for the notification at that position.
 */
package com.example.physicsfundamentals.ui.common

import com.example.physicsfundamentals.data.model.AppNotification

class NotificationInboxDialogItemKey(
    private val key: (AppNotification) -> Any,
    private val items: List<AppNotification>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
