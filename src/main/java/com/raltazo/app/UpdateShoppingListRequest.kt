/*
 * Carries optional changes to a shopping list; every field defaults to null, meaning unset.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class UpdateShoppingListRequest(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("color")
    val color: String? = null,
    @SerializedName("archived")
    val archived: Boolean? = null,
)
