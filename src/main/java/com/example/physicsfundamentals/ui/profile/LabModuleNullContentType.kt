/*
 * Content-type function that returns null for every lab module string.
 */
package com.example.physicsfundamentals.ui.profile

internal val LabModuleNullContentType: (String) -> Any? = { null }
