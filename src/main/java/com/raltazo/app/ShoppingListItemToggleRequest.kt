/*
 * Request body that carries the new checked state of one list item.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class ShoppingListItemToggleRequest(
    @SerializedName("checked") val checked: Boolean,
)
