/*
 * Pairs an item with its enrichment candidates and a best-match confidence that defaults to 0.0.
 */
package com.raltazo.app

data class ShoppingItemEnrichmentSuggestion(
    val itemId: String,
    val itemName: String,
    val candidates: List<ShoppingItemEnrichmentCandidate> = emptyList(),
    val bestMatchConfidence: Double = 0.0
)
