/*
 * Shows the user's notifications in a modal bottom sheet that opens fully expanded. The unread
 * items are counted once per composition, and that count drives both the subtitle and whether the
 * mark-all-read button appears. An empty list shows a placeholder. Otherwise a LazyColumn renders
 * each row through a remembered item-content lambda, with keys taken from each notification's id
 * and one shared content type. All state comes from the caller, so marking read and dismissing
 * happen only through the passed callbacks.
 */
package com.example.physicsfundamentals.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.physicsfundamentals.data.model.AppNotification

/**
 * The notification inbox as a bottom sheet: a header with mark-all-read and close, then one
 * NotificationItemCard per notice. Tapping a notice reports it through onNotificationClick and
 * then closes the sheet.
 */
@Composable
fun NotificationInboxDialog(
    notifications: List<AppNotification>,
    onDismiss: () -> Unit,
    onNotificationClick: (AppNotification) -> Unit,
    onMarkAllRead: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open straight to its expanded state, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // With three unread notices the subtitle reads "3 unread" and the mark-all button shows. At
    // zero it reads "All caught up" and the button is gone.
    val unreadCount = notifications.count { !it.isRead }
    // Keyed on the list and both callbacks, so the lambda is rebuilt only when one of them
    // changes. Callers passing new lambda instances on each recomposition rebuild it every time.
    val itemContent = remember(notifications, onNotificationClick, onDismiss) {
        NotificationInboxDialogItemContent(notifications, onNotificationClick, onDismiss)
    }

    // onDismissRequest covers swiping the sheet down and tapping outside it, and the close button
    // calls the same onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        // The slot lambdas are shared instances from the file's ComposableSingletons.
        dragHandle = ComposableSingletonsNotificationInboxDialog.dragHandle
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Notifications",
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Text(
                        text = if (unreadCount > 0) "$unreadCount unread" else "All caught up",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (unreadCount > 0) {
                    IconButton(
                        onClick = onMarkAllRead,
                        content = ComposableSingletonsNotificationInboxDialog.markAllReadIcon
                    )
                }
                IconButton(
                    onClick = onDismiss,
                    content = ComposableSingletonsNotificationInboxDialog.closeIcon
                )
            }

            // In this case the header above reads "All caught up", because unreadCount is zero.
            if (notifications.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 40.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "No notifications yet",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // The list is capped at 520dp and scrolls inside the sheet beyond that height.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 520.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keys come from each notification's id, which LazyColumn requires to be
                    // unique within the list. NotificationInboxDialogItemNullContentType returns
                    // null for every item, so all rows share one content type and can reuse each
                    // other's compositions.
                    items(
                        count = notifications.size,
                        key = NotificationInboxDialogItemKey({ it.id }, notifications),
                        contentType = NotificationInboxDialogItemContentType(NotificationInboxDialogItemNullContentType, notifications)
                    ) { index: Int ->
                        itemContent(this, index)
                    }
                }
            }
        }
    }
}
