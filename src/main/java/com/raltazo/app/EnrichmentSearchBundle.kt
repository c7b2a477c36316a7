package com.raltazo.app

/**
 * Offers found for one shopping item (primary search merged with the category searches) and the
 * category queries that were searched.
 */
data class EnrichmentSearchBundle(
    val offers: List<OfferResult>,
    val categoryQueries: List<String>,
)
