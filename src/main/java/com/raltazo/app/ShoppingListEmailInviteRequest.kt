/*
 * Request body for an email invite, where both the email and the expiry in hours are optional.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class ShoppingListEmailInviteRequest(
    @SerializedName("email") val email: String? = null,
    @SerializedName("expires_in_hours") val expiresInHours: Int? = null
)
