package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * Body for setting the price alert of one list item: notify when a matching offer costs at most
 * targetPrice.
 */
data class ShoppingListItemPriceAlertUpsertRequest(
    @SerializedName("target_price") val targetPrice: Double,
    @SerializedName("target_currency") val targetCurrency: String = "EUR",
    @SerializedName("consent_accepted") val consentAccepted: Boolean = true,
    @SerializedName("alert_enabled") val alertEnabled: Boolean = true,
)
