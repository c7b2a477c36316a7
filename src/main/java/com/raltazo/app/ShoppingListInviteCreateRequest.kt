/*
 * Request body for creating an invite, with an optional expiry in hours.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class ShoppingListInviteCreateRequest(
    @SerializedName("expires_in_hours") val expiresInHours: Int? = null
)
