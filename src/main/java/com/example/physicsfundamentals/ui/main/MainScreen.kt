/*
 * Builds the main app shell: a Scaffold with a four-item bottom navigation bar and a content area
 * that swaps between the home, explore, saved and profile screens. The selected tab index and the
 * explore filters live in SharedViewModel as state flows. They are collected here, so any change
 * there recomposes this screen. Tab taps, back presses and child-screen callbacks all write back
 * to the view model instead of holding local state. Navigation to posts, interactive items, legal
 * pages and app updates goes out through the caller's lambdas, and the last two default to no-ops.
 */
package com.example.physicsfundamentals.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.explore.ExploreScreen
import com.example.physicsfundamentals.ui.home.HomeScreen
import com.example.physicsfundamentals.ui.profile.ProfileScreen
import com.example.physicsfundamentals.ui.saved.SavedScreen

@Composable
fun MainScreen(
    viewModel: SharedViewModel,
    onPostClick: (Int) -> Unit,
    onInteractiveClick: (String, String) -> Unit,
    onLegalClick: (String, String) -> Unit = { _, _ -> },
    onUpdateAppClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The index is the tab's position in the tabs list below, so 0 is Home and 3 is Profile; the
    // bar and the when block both depend on that order.
    val selectedTab by viewModel.selectedBottomTabIndex.collectAsState()
    val navigatedFromHome by viewModel.navigatedFromHome.collectAsState()
    // These three filters are forwarded only to ExploreScreen.
    val exploreCategoryIdFilter by viewModel.exploreCategoryIdFilter.collectAsState()
    val exploreCategoryNameFilter by viewModel.exploreCategoryNameFilter.collectAsState()
    val exploreSearchQueryFilter by viewModel.exploreSearchQueryFilter.collectAsState()

    // Handle main system back press
    BackHandler(enabled = selectedTab != 0) {
        // The handler is enabled only while a non-Home tab is showing; on tab 0 it is disabled, so
        // system back goes to any other enabled back callback or to the default behaviour.
        viewModel.handleMainBackPress()
    }

    val tabs = listOf(
        BottomTab.Home,
        BottomTab.Explore,
        BottomTab.Saved,
        BottomTab.Profile
    )

    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.primary
            ) {
                // The loop index is the value written to the view model, so reordering tabs also
                // changes which screen each item shows.
                tabs.forEachIndexed { index, tab ->
                    NavigationBarItem(
                        selected = selectedTab == index,
                        onClick = {
                            viewModel.setSelectedBottomTab(index, false)
                            if (tab is BottomTab.Explore) {
                                // Tapping Explore in the bar clears all three filters, so filters
                                // set from Home last only until the next bar tap.
                                viewModel.setExploreFilters(null, null, null)
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = tab.title) },
                        label = { Text(tab.title) }
                    )
                }
            }
        }
    ) { innerPadding ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
        ) {
            // An index outside 0 to 3 matches no branch and leaves the content area empty.
            when (selectedTab) {
                // A topic tap opens Explore with its first argument 0 plus the topic's id, name
                // and query, while a global category passes only its target and clears every
                // filter.
                0 -> HomeScreen(
                    viewModel = viewModel,
                    onPostClick = onPostClick,
                    onTopicClick = { topicName, id, query -> viewModel.navigateToExploreTab(0, id, topicName, query) },
                    onGlobalCategoryClick = { targetTab -> viewModel.navigateToExploreTab(targetTab, null, null, null) },
                    onInteractiveClick = onInteractiveClick
                )
                1 -> ExploreScreen(
                    viewModel = viewModel,
                    onPostClick = onPostClick,
                    onInteractiveClick = onInteractiveClick,
                    categoryIdFilter = exploreCategoryIdFilter,
                    categoryNameFilter = exploreCategoryNameFilter,
                    searchQueryFilter = exploreSearchQueryFilter
                )
                2 -> SavedScreen(
                    viewModel = viewModel,
                    onPostClick = onPostClick
                )
                // The sign-in callback from Profile switches to tab 2 (Saved), passing true where
                // bar taps pass false.
                3 -> ProfileScreen(
                    viewModel = viewModel,
                    onPostClick = onPostClick,
                    onInteractiveClick = onInteractiveClick,
                    onLegalClick = onLegalClick,
                    onSignInClick = { viewModel.setSelectedBottomTab(2, true) },
                    onUpdateAppClick = onUpdateAppClick
                )
            }
        }
    }
}
