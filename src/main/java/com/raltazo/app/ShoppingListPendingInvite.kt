package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * An invite of a list that nobody has used yet: an e-mail invite carries the address, a code
 * invite has none.
 */
data class ShoppingListPendingInvite(
    @SerializedName("invite_id") val inviteId: String,
    @SerializedName("email") val email: String? = null,
    @SerializedName("code") val code: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("expires_at") val expiresAt: String? = null,
)
