/*
 * Models one incoming shopping list invite, with each snake_case JSON key mapped by its
 * SerializedName annotation onto a camelCase Kotlin property.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * Code, share token and invite link are always required. Inviter name, invited email, fallback
 * link and expiry default to null when not given.
 */
data class IncomingShoppingListInvite(
    @SerializedName("invite_id") val inviteId: String,
    @SerializedName("list_id") val listId: String,
    @SerializedName("list_name") val listName: String,
    @SerializedName("inviter_profile_id") val inviterProfileId: String,
    @SerializedName("inviter_name") val inviterName: String? = null,
    @SerializedName("invited_email") val invitedEmail: String? = null,
    @SerializedName("code") val code: String,
    @SerializedName("share_token") val shareToken: String,
    @SerializedName("invite_link") val inviteLink: String,
    @SerializedName("fallback_link") val fallbackLink: String? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("expires_at") val expiresAt: String? = null
)
