/*
 * Renders one notification row of a lazy list by index, with a click handler that reports the
 * notification and then dismisses the dialog.
 */
package com.example.physicsfundamentals.ui.common

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.physicsfundamentals.data.model.AppNotification

class NotificationInboxDialogItemContent(
    private val items: List<AppNotification>,
    private val onNotificationClick: (AppNotification) -> Unit,
    private val onDismiss: () -> Unit
) {
    
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val notification = items[index]
        
        // Keyed on all three inputs, so the handler is rebuilt only when one of them changes.
        val onClickLambda = remember(onNotificationClick, notification, onDismiss) {
            { onNotificationClick(notification); onDismiss() }
        }

        NotificationItemCard(notification, onClickLambda)
    }
}
