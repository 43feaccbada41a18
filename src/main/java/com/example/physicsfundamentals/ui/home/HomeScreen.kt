/*
 * Builds the Home tab as one vertical lazy list: a header with refresh, theme and notification
 * buttons, then loading and error items, featured posts, Explore shortcuts, topics and recent
 * posts. The data comes from SharedViewModel flows collected as state. The first composition loads
 * home data only when both post lists are empty, and it always refreshes notifications. Taps are
 * passed up through callbacks, and the topics list switches between site categories and fixed
 * names, depending on whether categories have arrived. The notification inbox is a dialog whose
 * open flag survives configuration changes.
 */
package com.example.physicsfundamentals.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.physicsfundamentals.data.model.AppNotification
import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.common.NotificationInboxDialog
import com.example.physicsfundamentals.ui.explore.BlogCard

/**
 * Six two-colour gradients, given to topics by index modulo six.
 */
private val topicPalette = listOf(
    listOf(Color(0xFF3949AB), Color(0xFF1E88E5)),
    listOf(Color(0xFF00897B), Color(0xFF43A047)),
    listOf(Color(0xFFE53935), Color(0xFFFB8C00)),
    listOf(Color(0xFF8E24AA), Color(0xFFD81B60)),
    listOf(Color(0xFF6D4C41), Color(0xFFF4511E)),
    listOf(Color(0xFF0097A7), Color(0xFF26C6DA))
)
/**
 * Also cycled by index modulo six, so the topic at index 7 gets Bolt and the second gradient.
 */
private val topicIcons = listOf(Icons.Default.Speed, Icons.Default.Bolt, Icons.Default.Lightbulb, Icons.Default.Thermostat, Icons.Default.Science, Icons.Default.Waves)

// Topics shown before the site's categories have loaded: each filters Explore's blogs by search.
private val defaultTopicNames = listOf("Mechanics", "Electromagnetism", "Optics", "Thermodynamics", "Modern Physics", "Waves")

// Explore tabs: 1 Simulators, 2 Games, 3 Calculators, 4 Quizzes.
private val shortcuts = listOf(
    ShortcutItem("Simulators", "Virtual labs", Icons.Default.Science, 1, listOf(Color(0xFF1E88E5), Color(0xFF5E35B1))),
    ShortcutItem("Games", "Learn by playing", Icons.Default.SportsEsports, 2, listOf(Color(0xFF43A047), Color(0xFF00897B))),
    ShortcutItem("Calculators", "Solve numerically", Icons.Default.Calculate, 3, listOf(Color(0xFFFB8C00), Color(0xFFE53935))),
    ShortcutItem("Quizzes", "Test yourself", Icons.Default.Quiz, 4, listOf(Color(0xFFD81B60), Color(0xFF8E24AA)))
)

/**
 * The Home tab: featured posts, shortcuts into Explore's tabs, topics into Explore's blogs, recent
 * posts and the notification bell with its inbox. The boot fetch of the view model
 * fills the posts; loadHomeData runs only when nothing is there yet, on refresh and on retry.
 */
@Composable
fun HomeScreen(
    viewModel: SharedViewModel,
    onPostClick: (Int) -> Unit,
    onTopicClick: (topicName: String, id: Int?, query: String?) -> Unit,
    onGlobalCategoryClick: (targetTab: Int) -> Unit,
    onInteractiveClick: (String, String) -> Unit,
    modifier: Modifier = Modifier
) {
    val featuredPosts by viewModel.featuredPosts.collectAsState()
    val recentPosts by viewModel.recentPosts.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val notifications by viewModel.notifications.collectAsState()
    val unreadCount by viewModel.unreadNotificationCount.collectAsState()
    val isDarkMode by viewModel.isDarkMode.collectAsState()
    // Saveable, so an open inbox stays open after rotation.
    var showInbox by rememberSaveable { mutableStateOf(false) }

    // Keyed on Unit, so it runs when the screen enters composition. It reads the post lists as
    // they are at that moment, and skips the load if an earlier fetch already filled either list.
    LaunchedEffect(Unit) {
        if (featuredPosts.isEmpty() && recentPosts.isEmpty()) viewModel.loadHomeData()
        viewModel.refreshNotifications()
    }

    // Site categories win when present. A category topic carries its id and a null query, while a
    // fallback topic carries a null id and its own name as the query. The "uncategorized" slug is
    // dropped before indexing, so colours and icons follow the filtered positions.
    val topics = remember(categories) {
        if (categories.isNotEmpty()) {
            categories.filter { it.slug != "uncategorized" }.mapIndexed { i, cat ->
                TopicItem(cat.name, topicIcons[i % topicIcons.size], cat.id, null, topicPalette[i % topicPalette.size])
            }
        } else {
            defaultTopicNames.mapIndexed { i, name ->
                TopicItem(name, topicIcons[i % topicIcons.size], null, name, topicPalette[i % topicPalette.size])
            }
        }
    }
    // Rebuilt only when the featured list or the click callback changes.
    val featuredContent = remember(featuredPosts, onPostClick) { FeaturedSectionItemContent(featuredPosts, onPostClick) }
    // Decides whether a loading spinner is shown and which heading the error card uses.
    val nothingShown = featuredPosts.isEmpty() && recentPosts.isEmpty()

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item(key = "header") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 8.dp, top = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Physics Fundamentals",
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    Text(
                        text = "Learn, simulate and explore",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Unlike the launch effect, this reloads even when posts are already on screen.
                IconButton(onClick = { viewModel.loadHomeData(); viewModel.refreshNotifications() }) {
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = MaterialTheme.colorScheme.primary)
                }
                IconButton(onClick = { viewModel.toggleDarkMode() }) {
                    Icon(if (isDarkMode) Icons.Default.LightMode else Icons.Default.DarkMode, contentDescription = "Toggle theme", tint = MaterialTheme.colorScheme.onBackground)
                }
                IconButton(onClick = { showInbox = true; viewModel.refreshNotifications() }) {
                    // The badge is hidden at zero and capped in its text, so 150 unread reads
                    // "99+".
                    BadgedBox(badge = {
                        if (unreadCount > 0) Badge { Text(if (unreadCount > 99) "99+" else unreadCount.toString()) }
                    }) {
                        Icon(Icons.Default.Notifications, contentDescription = "Notifications", tint = MaterialTheme.colorScheme.onBackground)
                    }
                }
            }
        }

        // A refresh with posts already shown adds no spinner; the existing content stays in place.
        if (isLoading && nothingShown) {
            item(key = "loading") {
                Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }

        // Shown whenever the view model holds an error, even above content that is still visible.
        // Retry is disabled during a load so a second request cannot start from it.
        errorMessage?.let { message ->
            item(key = "error") {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = if (nothingShown) "Couldn't load content" else "Couldn't refresh content",
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                        Text(message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onErrorContainer)
                        Button(onClick = { viewModel.loadHomeData() }, enabled = !isLoading) { Text("Retry") }
                    }
                }
            }
        }

        if (featuredPosts.isNotEmpty()) {
            item(key = "featured") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionTitle("Featured")
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The key lambda takes each post's id, and the content-type function given
                        // returns null for every item, so all featured cards share one type.
                        items(
                            count = featuredPosts.size,
                            key = FeaturedSectionItemKey({ (it as WPPost).id }, featuredPosts),
                            contentType = FeaturedSectionItemContentType(FeaturedSectionItemNullContentType, featuredPosts)
                        ) { index -> featuredContent(this, index) }
                    }
                }
            }
        }

        item(key = "shortcuts") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionTitle("Interactive Labs")
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Shortcuts are keyed by title, and a tap sends the Explore tab index the
                    // shortcut carries.
                    items(shortcuts, key = { it.title }) { shortcut ->
                        GradientTile(shortcut.title, shortcut.subtitle, shortcut.icon, shortcut.gradientColors) {
                            onGlobalCategoryClick(shortcut.targetTab)
                        }
                    }
                }
            }
        }

        item(key = "topics") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionTitle("Topics")
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // One of categoryId and searchQuery is always null, depending on which branch
                    // built the topic.
                    items(topics) { topic ->
                        GradientTile(topic.name, null, topic.icon, topic.gradientColors) {
                            onTopicClick(topic.name, topic.categoryId, topic.searchQuery)
                        }
                    }
                }
            }
        }

        // The title and the posts are separate items of the outer list, so recent posts scroll
        // with the page and are not nested in their own list.
        if (recentPosts.isNotEmpty()) {
            item(key = "recent_title") { SectionTitle("Recent Posts") }
            items(recentPosts) { post ->
                BlogCard(
                    post = post,
                    onClick = { onPostClick(post.id) },
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
        }
    }

    // A tap marks the notice read first and then opens its target through the same callbacks as
    // the rest of the screen.
    if (showInbox) {
        NotificationInboxDialog(
            notifications = notifications,
            onDismiss = { showInbox = false },
            onNotificationClick = { notification ->
                viewModel.markNotificationAsRead(notification.id)
                openNotificationTarget(notification, onPostClick, onInteractiveClick)
            },
            onMarkAllRead = { viewModel.markAllNotificationsAsRead() }
        )
    }
}

/**
 * Opens what a notice points at, as a tapped system notification does: its post when it names one,
 * else its address in the web view. A notice with neither opens nothing.
 */
private fun openNotificationTarget(
    notification: AppNotification,
    onPostClick: (Int) -> Unit,
    onInteractiveClick: (String, String) -> Unit
) {
    // A missing id becomes 0, so only a positive id opens a post. When a notice has both a post id
    // and a URL, the post wins; a notice with id 0 and a URL opens the URL in the web view, titled
    // with the notice's title.
    val postId = notification.targetId ?: 0
    val url = notification.targetUrl.orEmpty()
    when {
        postId > 0 -> onPostClick(postId)
        url.isNotBlank() -> onInteractiveClick(notification.title, url)
    }
}

/**
 * The 16dp horizontal padding matches the rows' content padding, so each title lines up with the
 * first tile beneath it.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 16.dp),
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
        color = MaterialTheme.colorScheme.onBackground
    )
}

/**
 * A fixed 140dp wide tile with a gradient background. The background is applied before clickable
 * and padding, so the whole rounded tile, padding included, takes the tap. A null subtitle, as
 * topics pass, leaves out the second line.
 */
@Composable
private fun GradientTile(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    colors: List<Color>,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .width(140.dp)
            .background(Brush.linearGradient(colors), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(28.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (subtitle != null) {
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = Color.White.copy(alpha = 0.85f), maxLines = 1)
        }
    }
}
