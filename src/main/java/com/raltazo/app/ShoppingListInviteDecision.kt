/*
 * Pairs an invite id with its status, both kept as plain strings.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class ShoppingListInviteDecision(
    @SerializedName("invite_id") val inviteId: String,
    @SerializedName("status") val status: String
)
