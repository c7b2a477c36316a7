/*
 * Models an issued invite to a shopping list, read from JSON by Gson key names, with a code, share
 * token and invite link; the email, fallback link and expiry may be absent.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class ShoppingListEmailInvite(
    @SerializedName("invite_id") val inviteId: String,
    @SerializedName("list_id") val listId: String,
    @SerializedName("email") val email: String? = null,
    @SerializedName("code") val code: String,
    @SerializedName("share_token") val shareToken: String,
    @SerializedName("invite_link") val inviteLink: String,
    @SerializedName("fallback_link") val fallbackLink: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("created_at") val createdAt: String
)
