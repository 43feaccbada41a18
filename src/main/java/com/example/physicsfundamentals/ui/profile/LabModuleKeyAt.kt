/*
 * Maps a list index to the key computed for the string there.
 */
package com.example.physicsfundamentals.ui.profile

internal class LabModuleKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
