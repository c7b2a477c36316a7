/*
 * Pairs an offer result with a Double score, without serialization annotations.
 */
package com.raltazo.app

data class RankedEnrichmentOffer(
        val offer: OfferResult,
        val score: Double,
)
