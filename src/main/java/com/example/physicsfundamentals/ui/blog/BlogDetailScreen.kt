/*
 * Shows one blog post in full: it finds the post in the view model's cache or loaded lists,
 * fetches it when its body is missing, and renders a category badge, the title, a hero image and
 * the HTML body in a scrolling column. The top bar offers refresh, text size, share and bookmark.
 * fetchPost writes into currentPostState and the loading flags, and the early returns below pick a
 * spinner, an error view or the article from those values. A bookmark needs a login: the auth
 * dialog completes the save only when the bookmark button opened it. The badge text comes from
 * categoryLabel, falls back to the keyword guess in topicLabel, and formatCategory gives it its
 * final form.
 */
package com.example.physicsfundamentals.ui.blog

import android.content.Intent
import android.text.Html
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.physicsfundamentals.data.model.WPCategory
import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.theme.LocalAppThemeColors
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.auth.AuthDialog
import com.example.physicsfundamentals.ui.common.NativeHtmlRenderer
import com.example.physicsfundamentals.ui.common.WebLinkInterceptor
import com.example.physicsfundamentals.ui.explore.LockedInteractiveBarrier
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen for the post with id postId; all data and bookmark state go through viewModel, and links
 * in the body are routed out through the three navigation callbacks.
 */
@Composable
fun BlogDetailScreen(
    postId: Int,
    viewModel: SharedViewModel,
    onBackClick: () -> Unit,
    onNavigateToPost: (Int) -> Unit = {},
    onNavigateToLegal: (String, String) -> Unit = { _, _ -> },
    onNavigateToInteractive: (String, String) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    
    val recentPosts by viewModel.recentPosts.collectAsState()
    val featuredPosts by viewModel.featuredPosts.collectAsState()
    val bookmarkedPosts by viewModel.bookmarkedPosts.collectAsState()
    val appSettings by viewModel.appSettings.collectAsState()
    val categories by viewModel.categories.collectAsState()
    
    // Resolve the post from the in-memory cache, then from the already loaded lists
    val resolvedPost = remember(recentPosts, featuredPosts, bookmarkedPosts, postId) {
        // The first non-null source wins: the view model's cache, then recent, featured and
        // bookmarked posts. The block runs again whenever any of those lists or postId changes.
        viewModel.getCachedPost(postId)
            ?: recentPosts.find { it.id == postId } 
            ?: featuredPosts.find { it.id == postId } 
            ?: bookmarkedPosts.find { it.id == postId }
    }
    
    // State handlers for item lifecycle
    var currentPostState by remember(postId) { mutableStateOf<WPPost?>(resolvedPost) }
    
    // Starts visible only when the resolved post has no body yet. For example, a list entry with
    // blank content.rendered opens with the line showing.
    var showGlobalLoadingLine by remember { mutableStateOf(resolvedPost?.content?.rendered.isNullOrBlank()) }
    // Starts as the opposite of the loading line; every finished fetch sets it to true.
    var isPageDataFullyLoaded by remember { mutableStateOf(!resolvedPost?.content?.rendered.isNullOrBlank()) }
    // Holds the timeout job of the newest fetchPost call; the finally block compares against it by
    // identity.
    var timeoutGuardJob by remember { mutableStateOf<Job?>(null) }
    
    var showAuthDialog by remember { mutableStateOf(false) }
    // True when the dialog was opened by the bookmark button, whose save it then completes.
    var bookmarkAfterSignIn by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    // viewModel.isBookmarked reads view model state, so keying on bookmarkedPosts makes the icon
    // re-evaluate each time that list emits, for example after a toggle.
    val isBookmarked = remember(bookmarkedPosts, postId) { viewModel.isBookmarked(postId) }
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val textSizeMultiplier by viewModel.textSizeMultiplier.collectAsState()
    val scrollState = rememberScrollState()
    val themeColors = LocalAppThemeColors.current
    val titleTextColor = themeColors.headingColor
    val secondaryTextColor = themeColors.secondaryText

    // Loads the post; the loading line is hidden after 4 seconds at the latest
    fun fetchPost() {
        // The old guard is cancelled before a new one starts, so each call gets a full 4 seconds.
        // For example, with call A at 0 s and call B at 1 s, A's guard is cancelled and B's guard
        // hides the line at 5 s unless B finishes first.
        showGlobalLoadingLine = true
        timeoutGuardJob?.cancel()
        val guardJob = coroutineScope.launch {
            delay(4000)
            showGlobalLoadingLine = false
        }
        timeoutGuardJob = guardJob
        
        // The fetch runs apart from the guard in the composition's scope, so leaving the screen
        // cancels both.
        coroutineScope.launch {
            try {
                val fetchedPost = viewModel.getPostById(postId)
                // A null result keeps whatever post is already shown, so a cached copy is not
                // replaced by nothing.
                if (fetchedPost != null) {
                    currentPostState = fetchedPost
                }
            } catch (e: Exception) {
                // The error is only printed. If no post was held before, the screen then shows the
                // error view.
                e.printStackTrace()
            } finally {
                // Runs after success, a null result or an exception. Only the newest call hides
                // the line and cancels its guard; an older fetch leaves a later call's line alone.
                if (timeoutGuardJob === guardJob) {
                    showGlobalLoadingLine = false
                    guardJob.cancel()
                }
                isPageDataFullyLoaded = true
            }
        }
    }

    // Fetch the post when its content is not available yet
    LaunchedEffect(postId) {
        // Runs once per postId. It skips the network when the resolved post already carries a
        // body, so an article from a list with full content opens with no fetch.
        if (currentPostState?.content?.rendered.isNullOrBlank()) {
            fetchPost()
        }
    }

    val post = currentPostState

    // Spinner while nothing is cached and the post is still loading
    if (post == null && showGlobalLoadingLine) {
        Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.height(12.dp))
                Text("Loading article details...", color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp)
            }
        }
        return
    }

    // Error state when the post could not be loaded
    if (post == null) {
        // Retry calls fetchPost, which sets the line again, so the spinner above returns while the
        // new request runs.
        Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.CloudOff, contentDescription = "Failed to load", modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.height(16.dp))
                Text("Unable to load article", color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(8.dp))
                Text("Please check your internet connection and try again.", color = secondaryTextColor, fontSize = 14.sp)
                Spacer(modifier = Modifier.height(16.dp))
                Button(
                    onClick = { fetchPost() },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) {
                    Text("Retry Download", color = Color.White)
                }
            }
        }
        return
    }

    val cleanTitle = remember(post.title.rendered) {
        // Html.fromHtml turns entities and tags in the title into plain text, and toString drops
        // any styling. The result feeds the title, the share text and the image description.
        Html.fromHtml(post.title.rendered.ifBlank { "Article" }, Html.FROM_HTML_MODE_LEGACY).toString()
    }

    val displayCategory = remember(post, categories) {
        // The keyword guess is computed each time but used only when no category name can be
        // resolved.
        val fallbackCategory = topicLabel(post.title.rendered)
        val resolvedCategory = categoryLabel(post.categories ?: emptyList(), categories)
            ?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString().trim() }

        // Example: ids [7, 3] where category 3 is top-level and named "Mechanics" give "MECHANICS
        // READ". With no usable categories, the title "Entropy and Heat Engines" gives
        // "THERMODYNAMICS READ".
        formatCategory(resolvedCategory ?: fallbackCategory)
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.primary)
                    }
                },
                actions = {
                    // Reload the post
                    IconButton(onClick = { fetchPost() }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh Layout", tint = MaterialTheme.colorScheme.primary)
                    }
                    
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { showMenu = true }) {
                            Icon(Icons.Default.Settings, contentDescription = "Text Size", tint = MaterialTheme.colorScheme.primary)
                        }
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false },
                            shape = RoundedCornerShape(12.dp),
                            containerColor = Color(0xFF1E1635)
                        ) {
                            val modes = listOf(
                                "Extra Small" to 0.75f,
                                "Small" to 0.875f,
                                "Normal" to 1.0f,
                                "Large" to 1.25f,
                                "Extra Large" to 1.5f
                            )
                            // Stored values are floats, so a match within 0.01 counts as selected.
                            // A stored multiplier that matches no entry leaves every item in
                            // normal weight.
                            modes.forEach { (label, multiplier) ->
                                val isSelected = kotlin.math.abs(textSizeMultiplier - multiplier) < 0.01f
                                DropdownMenuItem(
                                    text = { 
                                        Text(
                                            text = label, 
                                            color = if (isSelected) themeColors.selectedActive else themeColors.primaryText,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                        ) 
                                    },
                                    onClick = {
                                        viewModel.setTextSizeMultiplier(multiplier)
                                        showMenu = false
                                    }
                                )
                            }
                        }
                    }
                    IconButton(onClick = {
                        val sendIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, cleanTitle)
                            // When the post has a blank link, the shared text falls back to a
                            // fixed site address.
                            putExtra(Intent.EXTRA_TEXT, "$cleanTitle\nRead more at: ${post.link.ifBlank { "https://quarkline.example" }}")
                        }
                        context.startActivity(Intent.createChooser(sendIntent, "Share article"))
                    }) {
                        Icon(Icons.Default.Share, contentDescription = "Share", tint = MaterialTheme.colorScheme.onBackground)
                    }
                    IconButton(onClick = { 
                        if (!isLoggedIn) {
                            bookmarkAfterSignIn = true
                            showAuthDialog = true
                        } else {
                            viewModel.toggleBookmark(post)
                        }
                    }) {
                        Icon(
                            imageVector = if (isBookmarked) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                            contentDescription = if (isBookmarked) "Remove Bookmark" else "Save Bookmark",
                            tint = if (isBookmarked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // Loading line right below the top bar
            if (showGlobalLoadingLine) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(3.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            }
            
            // The whole body is replaced by the barrier only when the feature is locked and the
            // user is logged out. Signing in there clears the bookmark flag, so that login saves
            // nothing.
            val isBlogsLocked = viewModel.isFeatureLocked("blogs", appSettings)
            if (isBlogsLocked && !(isLoggedIn)) {
                LockedInteractiveBarrier(
                    featureName = "Article",
                    onSignInClick = { bookmarkAfterSignIn = false; showAuthDialog = true }
                )
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Category badge
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(titleTextColor.copy(alpha = 0.15f))
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = displayCategory,
                            color = titleTextColor,
                            fontSize = (11 * textSizeMultiplier).sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    }
                    
                    Spacer(modifier = Modifier.height(10.dp))
                    
                    // Author & Reading Time indicators
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The author line and reading time are fixed text, not read from the post.
                        Text("By Quarkline Editors", color = secondaryTextColor, fontSize = (12 * textSizeMultiplier).sp, fontWeight = FontWeight.Medium)
                        Text("•", color = secondaryTextColor, fontSize = (12 * textSizeMultiplier).sp)
                        Text("5 min read", color = secondaryTextColor, fontSize = (12 * textSizeMultiplier).sp)
                    }
                    
                    Spacer(modifier = Modifier.height(14.dp))
                    
                    // Title
                    Text(
                        text = cleanTitle,
                        color = titleTextColor,
                        fontSize = (24 * textSizeMultiplier).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = (32 * textSizeMultiplier).sp
                    )
                    
                    Spacer(modifier = Modifier.height(8.dp))
                    
                    HorizontalDivider(thickness = 1.dp, color = themeColors.borderColor)
                    
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    // Hero Image rendering
                    if (!post.imageUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(post.imageUrl)
                                .crossfade(true)
                                .build(),
                            contentDescription = cleanTitle,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.FillWidth
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    
                    // Article body
                    NativeHtmlRenderer(
                        html = post.content?.rendered ?: "",
                        textSizeMultiplier = textSizeMultiplier,
                        modifier = Modifier.fillMaxWidth(),
                        onLinkClick = { url -> WebLinkInterceptor.handleUrl(url, onNavigateToPost, onNavigateToLegal, onNavigateToInteractive) }
                    )
                    
                    Spacer(modifier = Modifier.height(32.dp))
                }
            }
        }
    }
    
    // Drawn after the Scaffold so it lies on top of it. Here post is non-null, because both null
    // cases returned early.
    if (showAuthDialog) {
        // A successful login from this dialog saves the post when the bookmark button opened it,
        // completing that save; a sign-in from the locked barrier saves nothing.
        AuthDialog(
            viewModel = viewModel,
            onDismiss = { showAuthDialog = false },
            onLoginSuccess = { 
                showAuthDialog = false
                // The sign-in has pulled the user's saved posts: a post saved already stays saved.
                if (bookmarkAfterSignIn && !viewModel.isBookmarked(post.id)) viewModel.toggleBookmark(post)
            }
        )
    }
}

// Guesses a topic label from keywords in the title.
private fun topicLabel(title: String): String {
    // The title is lowercased once so that every keyword test ignores case.
    val normalized = title.lowercase()
    fun containsAny(vararg terms: String) = terms.any { normalized.contains(it) }
    return when {
        // Rules are tried top to bottom. For example, "Doppler shift of light" hits "light" under
        // OPTICS before it reaches WAVES & SOUND, and "Heat and light" becomes THERMODYNAMICS.
        containsAny("thermo", "heat", "entropy") -> "THERMODYNAMICS"
        containsAny("electro", "magnet", "circuit", "charge", "coulomb") -> "ELECTROMAGNETISM"
        containsAny("optics", "lens", "mirror", "light", "refract") -> "OPTICS"
        containsAny("quantum", "relativity", "photoelectric", "atomic", "nuclear") -> "MODERN PHYSICS"
        containsAny("wave", "sound", "doppler", "acoustic") -> "WAVES & SOUND"
        containsAny("oscillat", "pendulum", "shm", "harmonic") -> "OSCILLATIONS"
        containsAny("semiconductor", "gate", "diode", "transistor") -> "ELECTRONICS"
        containsAny("astro", "kepler", "gravity", "orbit", "planet") -> "ASTROPHYSICS"
        // Matching is by plain substring, and the first rule that hits wins; "si" counts only as a
        // word of its own, so "physics" does not hit it.
        containsAny("unit", "motion", "kinematics", "force", "vector", "mechanic") || Regex("\\bsi\\b").containsMatchIn(normalized) -> "MECHANICS"
        else -> "PHYSICS"
    }
}

/**
 * Returns null when the post has no category ids or no categories are loaded, so the caller falls
 * back to the title guess.
 */
private fun categoryLabel(categoryIds: List<Int>, categories: List<WPCategory>): String? {
    if (categoryIds.isEmpty() || categories.isEmpty()) return null

    // First pass: the first of the post's ids, in the post's order, that names a top-level
    // category (parent 0). A blank name here falls through to the second pass.
    val preferredTopLevel = categoryIds.firstNotNullOfOrNull { id ->
        categories.firstOrNull { it.id == id && it.parent == 0 }?.name
    }
    if (!preferredTopLevel.isNullOrBlank()) return preferredTopLevel

    // Second pass: for the first id found in the list, use its parent's name. Example: id 12 with
    // parent 4 named "Optics" gives "Optics".
    return categoryIds.firstNotNullOfOrNull { id ->
        val category = categories.firstOrNull { it.id == id } ?: return@firstNotNullOfOrNull null
        if (category.parent != 0) {
            // When the parent id is not among the loaded categories, the child's own name is used
            // instead.
            categories.firstOrNull { it.id == category.parent }?.name ?: category.name
        } else {
            category.name
        }
    }?.takeIf { it.isNotBlank() }
}

private fun formatCategory(category: String): String {
    // Example: " mechanics " becomes "MECHANICS READ", while "Quick Read" is already upper-cased
    // to "QUICK READ" and gets no second suffix.
    val uppercase = category.trim().uppercase()
    return if (uppercase.endsWith("READ")) uppercase else "$uppercase READ"
}
