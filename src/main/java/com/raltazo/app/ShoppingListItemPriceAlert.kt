/*
 * Holds one price alert record as an immutable value whose properties Gson maps to and from
 * snake_case JSON keys through @SerializedName. The record pairs the alert's settings (query,
 * threshold price and currency, sources, delivery channels, active flag) with its latest seen
 * price, its last trigger and its scheduling times, all timestamps kept as plain strings.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * Defaults such as currentState "unknown" or emailEnabled true apply only to Kotlin constructor
 * calls. Several parameters lack defaults, so Gson creates instances without running this
 * constructor, and a key missing from the JSON leaves its property null, false or zero, even for
 * non-null types.
 */
data class ShoppingListItemPriceAlert(
    @SerializedName("alert_id") val alertId: String,
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("list_id") val listId: String? = null,
    @SerializedName("item_id") val itemId: String? = null,
    @SerializedName("item_name_snapshot") val itemNameSnapshot: String,
    @SerializedName("query_text") val queryText: String,
    @SerializedName("normalized_query") val normalizedQuery: String,
    @SerializedName("offer_url") val offerUrl: String? = null,
    @SerializedName("threshold_price") val thresholdPrice: Double,
    @SerializedName("currency") val currency: String,
    @SerializedName("source_ids") val sourceIds: List<String> = emptyList(),
    @SerializedName("ship_to_country") val shipToCountry: String? = null,
    @SerializedName("email_enabled") val emailEnabled: Boolean = true,
    @SerializedName("push_enabled") val pushEnabled: Boolean = false,
    @SerializedName("active") val active: Boolean = true,
    @SerializedName("current_state") val currentState: String = "unknown",
    @SerializedName("last_seen_price") val lastSeenPrice: Double? = null,
    @SerializedName("last_seen_currency") val lastSeenCurrency: String? = null,
    @SerializedName("last_seen_offer_url") val lastSeenOfferUrl: String? = null,
    @SerializedName("last_seen_source_id") val lastSeenSourceId: String? = null,
    @SerializedName("last_evaluated_at") val lastEvaluatedAt: String? = null,
    @SerializedName("last_triggered_price") val lastTriggeredPrice: Double? = null,
    @SerializedName("last_triggered_at") val lastTriggeredAt: String? = null,
    @SerializedName("last_triggered_offer_url") val lastTriggeredOfferUrl: String? = null,
    @SerializedName("cooldown_until") val cooldownUntil: String? = null,
    @SerializedName("next_check_at") val nextCheckAt: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
