/*
 * Request body for joining a shopping list.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * Both fields default to null, so a caller can send code, share token or both.
 */
data class JoinShoppingListRequest(
    @SerializedName("code") val code: String? = null,
    @SerializedName("share_token") val shareToken: String? = null
)
