package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * An item the profile added before, with the values it last had, offered again when adding.
 */
data class ShoppingListItemSuggestion(
    @SerializedName("name") val name: String,
    @SerializedName("normalized_name") val normalizedName: String,
    @SerializedName("quantity") val quantity: Double? = null,
    @SerializedName("unit") val unit: String? = null,
    @SerializedName("store") val store: String? = null,
    @SerializedName("price") val price: Double? = null,
    @SerializedName("currency") val currency: String? = null,
)
