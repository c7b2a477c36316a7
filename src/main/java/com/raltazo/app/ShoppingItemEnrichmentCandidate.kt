/*
 * Describes an offer suggested as a match for a shopping item, with its store, price and currency.
 */
package com.raltazo.app

/**
 * Only offerTitle is required, and matchConfidence is 0.0 when no score is given.
 */
data class ShoppingItemEnrichmentCandidate(
    val offerTitle: String,
    val offerUrl: String? = null,
    val imageUrl: String? = null,
    val suggestedStore: String? = null,
    val suggestedPrice: Double? = null,
    val suggestedCurrency: String? = null,
    val matchConfidence: Double = 0.0
)
