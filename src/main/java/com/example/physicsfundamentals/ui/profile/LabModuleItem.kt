/*
 * Draws one saved lab module entry as a card for the string at a given index. Its title, category,
 * icon and canonical url are resolved from the current simulator, game and calculator lists. A
 * click hides the lab modules sheet and then passes the title and url to the click callback.
 */
package com.example.physicsfundamentals.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.physicsfundamentals.data.model.InteractiveItem
import com.example.physicsfundamentals.ui.SharedViewModel

internal class LabModuleItem(
    private val items: List<String>,
    private val onInteractiveClick: (String, String) -> Unit,
    private val viewModel: SharedViewModel,
    private val simulators: State<List<InteractiveItem>>,
    private val games: State<List<InteractiveItem>>,
    private val calculators: State<List<InteractiveItem>>,
    private val showLabModulesSheet: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val routeOrId = items[index]
        // Reading each State's value here means a change to any of the three lists recomposes the
        // card with newly resolved details.
        val moduleDetails =
            resolveLabModuleDetails(routeOrId, simulators.value, games.value, calculators.value)
        ActiveLabModuleCard(
            moduleTitle = moduleDetails.title,
            category = moduleDetails.category,
            icon = moduleDetails.icon,
            canonicalUrl = moduleDetails.canonicalUrl,
            onClick = {
                showLabModulesSheet.value = false
                onInteractiveClick(moduleDetails.title, moduleDetails.canonicalUrl)
            },
            onRemove = {
                // The module may be stored under its raw id as well as its canonical url
                viewModel.removeLabModule(routeOrId)
                if (moduleDetails.canonicalUrl != routeOrId) {
                    viewModel.removeLabModule(moduleDetails.canonicalUrl)
                }
            }
        )
    }
}
