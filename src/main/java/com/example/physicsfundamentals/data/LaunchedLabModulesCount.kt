/*
 * Emits the size of each set the source flow emits.
 */
package com.example.physicsfundamentals.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val Flow<Set<String>>.launchedLabModulesCount: Flow<Int>
    get() = this.map { ids -> ids.size }
