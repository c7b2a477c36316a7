package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * One active price alert of the profile, on an offer or on a list item (then listId and itemId
 * are set). currentState is "waiting" until an offer at or below thresholdPrice is seen, then
 * "triggered".
 */
data class ShoppingPriceAlertSummary(
    @SerializedName("alert_id") val alertId: String,
    @SerializedName("list_id") val listId: String? = null,
    @SerializedName("item_id") val itemId: String? = null,
    @SerializedName("item_name_snapshot") val itemNameSnapshot: String,
    @SerializedName("offer_url") val offerUrl: String? = null,
    @SerializedName("source_id") val sourceId: String? = null,
    @SerializedName("threshold_price") val thresholdPrice: Double,
    @SerializedName("currency") val currency: String,
    @SerializedName("current_state") val currentState: String = "waiting",
    @SerializedName("last_seen_price") val lastSeenPrice: Double? = null,
    @SerializedName("last_seen_currency") val lastSeenCurrency: String? = null,
    @SerializedName("last_seen_offer_url") val lastSeenOfferUrl: String? = null,
)
