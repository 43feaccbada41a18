/*
 * Wraps the labs list, which stays null when the response omits it.
 */
package com.example.physicsfundamentals.data.model

data class LabsCatalogResponse(
    val labs: List<LabCatalogItem>? = null
)
