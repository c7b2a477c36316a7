/*
 * Request body that marks or unmarks a named item as favorite, with an optional normalized name.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class ShoppingListFavoriteUpdateRequest(
    @SerializedName("name") val name: String,
    @SerializedName("normalized_name") val normalizedName: String? = null,
    @SerializedName("favorite") val favorite: Boolean
)
