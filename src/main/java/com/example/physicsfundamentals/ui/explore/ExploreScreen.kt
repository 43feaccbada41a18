/*
 * Shows the Explore tab as a tab row over five panes, with the selected index held in
 * SharedViewModel and clamped before use. When the view model reports the pane as locked,
 * LockedInteractiveBarrier takes its place, and its sign-in button raises AuthDialog. Otherwise
 * tab 0 is BlogsTab, tab 4 is the quiz, and tabs 1 to 3 are InteractiveTab fed with the matching
 * list. BlogsTab keeps its own paging state, keyed by the category and search filters passed in.
 * It sends new filters back through setExploreFilters instead of changing them itself. Pages load
 * one after another as the list reaches its last post.
 */
package com.example.physicsfundamentals.ui.explore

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.physicsfundamentals.data.model.InteractiveItem
import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.auth.AuthDialog
import com.example.physicsfundamentals.ui.quiz.QuizScreen

// Tab titles in SharedViewModel's Explore order: 0 Blogs, 1 Simulators, 2 Games, 3 Calculators, 4 Quizzes.
private val exploreTabTitles = listOf("Blogs", "Simulators", "Games", "Calculators", "Quizzes")

// getPostsPaged asks the site for this many posts a page; a shorter page is the last one.
private const val POSTS_PAGE_SIZE = 15

/**
 * The Explore tab: paged blog posts (filtered by category or search), the simulator, game and
 * calculator lists, and the quiz. A tab the site locks for guests shows the sign-in barrier.
 */
@Composable
fun ExploreScreen(
    viewModel: SharedViewModel,
    onPostClick: (Int) -> Unit,
    onInteractiveClick: (String, String) -> Unit,
    categoryIdFilter: Int?,
    categoryNameFilter: String?,
    searchQueryFilter: String?,
    modifier: Modifier = Modifier
) {
    // Each view-model flow is collected as state, so a new value recomposes the screen.
    val selectedExploreTab by viewModel.selectedExploreTab.collectAsState()
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val appSettings by viewModel.appSettings.collectAsState()
    val simulators by viewModel.simulators.collectAsState()
    val games by viewModel.games.collectAsState()
    val calculators by viewModel.calculators.collectAsState()
    // Kept across recompositions but not across process death; it only decides whether AuthDialog
    // is drawn.
    var showAuthDialog by remember { mutableStateOf(false) }

    // Shortcuts may ask for any index; the tab row only has these five.
    val selectedTab = selectedExploreTab.coerceIn(0, exploreTabTitles.lastIndex)
    // isLoggedIn is a key so that signing in lifts the barrier at once.
    val isLocked = remember(selectedTab, appSettings, isLoggedIn) {
        viewModel.isTabLocked(selectedTab, appSettings)
    }

    Column(modifier = modifier.fillMaxSize()) {
        Text(
            text = "Explore",
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colorScheme.onBackground
        )
        // Tapping a tab only writes the index to the view model. The screen redraws once the
        // collected index changes.
        PrimaryScrollableTabRow(selectedTabIndex = selectedTab, edgePadding = 12.dp) {
            exploreTabTitles.forEachIndexed { index, title ->
                Tab(
                    selected = index == selectedTab,
                    onClick = { viewModel.setSelectedExploreTab(index) },
                    text = { Text(title) }
                )
            }
        }

        Box(modifier = Modifier.fillMaxSize()) {
            // The lock is tested first, so it hides any pane, the blogs and the quiz included. The
            // remaining branches then pick a pane by index.
            when {
                isLocked -> LockedInteractiveBarrier(
                    featureName = exploreTabTitles[selectedTab],
                    onSignInClick = { showAuthDialog = true }
                )
                selectedTab == 0 -> BlogsTab(
                    viewModel = viewModel,
                    onPostClick = onPostClick,
                    categoryIdFilter = categoryIdFilter,
                    categoryNameFilter = categoryNameFilter,
                    searchQueryFilter = searchQueryFilter
                )
                selectedTab == 4 -> QuizScreen(viewModel = viewModel)
                else -> InteractiveTab(
                    title = exploreTabTitles[selectedTab],
                    items = when (selectedTab) {
                        1 -> simulators
                        2 -> games
                        else -> calculators
                    },
                    onRefresh = { viewModel.refreshInteractiveData() },
                    onInteractiveClick = onInteractiveClick
                )
            }
        }
    }

    // Drawn outside the Column so it overlays the screen. Dismissing it and a successful sign-in
    // both just close it. The barrier then goes away through the isLoggedIn key on isLocked, not
    // through anything done here.
    if (showAuthDialog) {
        AuthDialog(
            viewModel = viewModel,
            onDismiss = { showAuthDialog = false },
            onLoginSuccess = { showAuthDialog = false }
        )
    }
}

/**
 * Posts page by page through getPostsPaged. A search query wins over the category there; the
 * active filter is shown as a chip that clears both.
 */
@Composable
private fun BlogsTab(
    viewModel: SharedViewModel,
    onPostClick: (Int) -> Unit,
    categoryIdFilter: Int?,
    categoryNameFilter: String?,
    searchQueryFilter: String?
) {
    // Bumped by Retry; with the filters it keys every paging state, so any change starts at page 1.
    var reloadKey by remember { mutableIntStateOf(0) }
    // Every paging state is remembered under the same three keys. A filter change or Retry
    // therefore gives a fresh empty list at page 1, still loading and not at its end, all in one
    // step.
    val posts = remember(categoryIdFilter, searchQueryFilter, reloadKey) { mutableStateListOf<WPPost>() }
    var requestedPage by remember(categoryIdFilter, searchQueryFilter, reloadKey) { mutableIntStateOf(1) }
    var isLoading by remember(categoryIdFilter, searchQueryFilter, reloadKey) { mutableStateOf(true) }
    var endReached by remember(categoryIdFilter, searchQueryFilter, reloadKey) { mutableStateOf(false) }
    // Keyed only on the applied query, so the field is reset to that query when it changes, and
    // keeps what the user typed otherwise.
    var searchText by remember(searchQueryFilter) { mutableStateOf(searchQueryFilter.orEmpty()) }
    val listState = rememberLazyListState()

    // Runs once per key change. A new requestedPage adds one page, while a new filter or reloadKey
    // also brings the fresh list from the keyed remembers. A change of keys while a call is in
    // flight cancels that coroutine, so an old page is not appended to the new list.
    LaunchedEffect(categoryIdFilter, searchQueryFilter, reloadKey, requestedPage) {
        isLoading = true
        val page = viewModel.getPostsPaged(requestedPage, categoryIdFilter, searchQueryFilter)
        // A post the site repeats across pages is listed once.
        posts.addAll(page.filter { new -> posts.none { it.id == new.id } })
        // The test uses the raw page size, before duplicates are dropped. A full page of 15 where
        // some posts repeat still lets the next page load, while 15 then 7 marks the end after the
        // second page.
        if (page.size < POSTS_PAGE_SIZE) endReached = true
        isLoading = false
    }

    // The next page is asked for once the last post comes into view.
    val nearEnd by remember(posts) {
        // The header item is index 0, so posts take indices 1 to posts.size and the footer
        // posts.size + 1. With 15 posts, nearEnd turns true once index 15, the last post, is
        // visible.
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            posts.isNotEmpty() && lastVisible >= posts.size
        }
    }
    // Only one page can be asked for at a time, because the increment waits for isLoading to
    // clear. After the last short page, endReached stops any further requests.
    LaunchedEffect(nearEnd, isLoading, endReached) {
        if (nearEnd && !isLoading && !endReached) requestedPage++
    }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The search field and filter chip sit inside the list as item 0, so they scroll away with
        // the posts. This is also why the nearEnd index is offset by one.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search articles") },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        viewModel.setExploreFilters(null, null, searchText.trim().ifEmpty { null })
                    })
                )
                // A search wins over a category: with query "lens" and category 5 the chip reads
                // "Search: lens". With only a category and no name it falls back to the id, as in
                // "Category: 5". With neither, no chip is shown.
                val filterLabel = when {
                    !searchQueryFilter.isNullOrEmpty() -> "Search: $searchQueryFilter"
                    categoryIdFilter != null -> "Category: ${categoryNameFilter ?: categoryIdFilter}"
                    else -> null
                }
                if (filterLabel != null) {
                    InputChip(
                        selected = true,
                        onClick = { viewModel.setExploreFilters(null, null, null) },
                        label = { Text(filterLabel) },
                        trailingIcon = { Icon(Icons.Default.Close, "Clear filter", Modifier.size(16.dp)) }
                    )
                }
            }
        }

        // Posts are keyed by id, which the duplicate filter above keeps unique within the list.
        items(posts, key = { it.id }) { post ->
            BlogCard(post = post, onClick = { onPostClick(post.id) })
        }

        // The footer shows one state at a time in this order: loading, then an empty list with
        // Retry, then the end of the list. While more pages remain and none is loading, it is
        // empty.
        item {
            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                when {
                    isLoading -> CircularProgressIndicator(Modifier.size(28.dp))
                    posts.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("No articles found.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Bumping reloadKey resets all paging states and reruns the page-1 load
                        // with the same filters.
                        Button(onClick = { reloadKey++ }, modifier = Modifier.padding(top = 8.dp)) {
                            Text("Retry")
                        }
                    }
                    endReached -> Text(
                        "No more articles",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * A list of simulators, games or calculators; tapping one opens it by its launch address.
 */
@Composable
private fun InteractiveTab(
    title: String,
    items: List<InteractiveItem>,
    onRefresh: () -> Unit,
    onInteractiveClick: (String, String) -> Unit
) {
    // The list is not keyed, so items are tracked by position.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The count and tab title make the heading, for example "12 Games".
                Text(
                    text = "${items.size} $title",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onBackground
                )
                IconButton(onClick = onRefresh) {
                    Icon(Icons.Default.Refresh, "Refresh $title", tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
        // A tap passes the item's title and launch URL to the caller, which decides how to open
        // them.
        items(items) { item ->
            InteractiveCard(item = item, onClick = { onInteractiveClick(item.title, item.launchUrl) })
        }
    }
}

/**
 * Draws one simulator, game or calculator as a clickable card. The image slot and the category
 * line are always present, and the description appears only when it is not blank, clamped to two
 * lines like the title.
 */
@Composable
private fun InteractiveCard(item: InteractiveItem, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = item.imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(10.dp))
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = item.category,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
                if (item.description.isNotBlank()) {
                    Text(
                        text = item.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
