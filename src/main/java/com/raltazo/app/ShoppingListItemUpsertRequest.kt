package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * Body for adding or updating a list item. An update replaces every field, so callers copy the
 * values they keep from the existing item.
 */
data class ShoppingListItemUpsertRequest(
    @SerializedName("name") val name: String,
    @SerializedName("quantity") val quantity: Double? = null,
    @SerializedName("unit") val unit: String? = null,
    @SerializedName("store") val store: String? = null,
    @SerializedName("price") val price: Double? = null,
    @SerializedName("currency") val currency: String? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("offer_url") val offerUrl: String? = null,
)
