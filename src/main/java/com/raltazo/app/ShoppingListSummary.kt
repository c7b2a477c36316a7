package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * One row of the lists overview. The full list, with members and items, is ShoppingListDetail.
 */
data class ShoppingListSummary(
    @SerializedName("list_id") val listId: String,
    @SerializedName("name") val name: String,
    @SerializedName("color") val color: String? = null,
    @SerializedName("archived") val archived: Boolean = false,
)
