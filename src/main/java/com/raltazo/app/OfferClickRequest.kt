/*
 * Describes one click on an offer as a JSON body whose keys come from the SerializedName
 * annotations.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * Only the search id, source and offer URL are required; the rest default to null.
 */
data class OfferClickRequest(
    @SerializedName("search_id") val searchId: String,
    @SerializedName("source") val source: String,
    @SerializedName("offer_url") val offerUrl: String,
    @SerializedName("rank_position") val rankPosition: Int? = null,
    @SerializedName("price") val price: Double? = null,
    @SerializedName("currency") val currency: String? = null,
    @SerializedName("title") val title: String? = null,
)
