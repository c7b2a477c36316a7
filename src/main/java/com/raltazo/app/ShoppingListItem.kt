package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * One item of a ShoppingListDetail. Quantity, unit, store, price and currency are optional; the
 * timestamps stay raw strings and compare in ISO order. priceAlert is the caller's own alert on
 * this item, if any.
 */
data class ShoppingListItem(
    @SerializedName("item_id") val itemId: String,
    @SerializedName("name") val name: String,
    @SerializedName("normalized_name") val normalizedName: String,
    @SerializedName("quantity") val quantity: Double? = null,
    @SerializedName("unit") val unit: String? = null,
    @SerializedName("store") val store: String? = null,
    @SerializedName("price") val price: Double? = null,
    @SerializedName("currency") val currency: String? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("offer_url") val offerUrl: String? = null,
    @SerializedName("checked") val checked: Boolean = false,
    @SerializedName("price_alert") val priceAlert: ShoppingListItemPriceAlert? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
)
