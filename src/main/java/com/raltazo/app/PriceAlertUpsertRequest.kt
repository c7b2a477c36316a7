/*
 * Gson payload describing a price alert on one offer: its title, URL and source id, an optional
 * query text, the target price and its currency, an optional current price with its own currency,
 * an optional ship-to country and the email and push delivery flags.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class PriceAlertUpsertRequest(
        @SerializedName("offer_title") val offerTitle: String,
        @SerializedName("offer_url") val offerUrl: String,
        @SerializedName("source_id") val sourceId: String,
        @SerializedName("query_text") val queryText: String? = null,
        @SerializedName("target_price") val targetPrice: Double,
        @SerializedName("currency") val currency: String = "EUR",
        @SerializedName("current_price") val currentPrice: Double? = null,
        @SerializedName("current_currency") val currentCurrency: String? = null,
        @SerializedName("ship_to_country") val shipToCountry: String? = null,
        @SerializedName("email_enabled") val emailEnabled: Boolean = true,
        @SerializedName("push_enabled") val pushEnabled: Boolean = false,
)
