/*
 * Describes a share invite for a list, carrying both a code and a share token; only the expiry
 * time may be absent.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class ShoppingListInvite(
    @SerializedName("invite_id") val inviteId: String,
    @SerializedName("list_id") val listId: String,
    @SerializedName("code") val code: String,
    @SerializedName("share_token") val shareToken: String,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("created_at") val createdAt: String
)
