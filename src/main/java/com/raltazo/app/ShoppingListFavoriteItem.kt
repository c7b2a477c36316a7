/*
 * Holds a favorite shopping-list entry, read from snake_case JSON fields through Gson.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class ShoppingListFavoriteItem(
    @SerializedName("name") val name: String,
    @SerializedName("normalized_name") val normalizedName: String,
    @SerializedName("updated_at") val updatedAt: String
)
