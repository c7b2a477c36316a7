/*
 * Holds one linked identity: its provider name and optional email, mapped from snake_case JSON
 * keys.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * Email may be null, and email verified defaults to false.
 */
data class LinkedIdentity(
    @SerializedName("provider") val provider: String,
    @SerializedName("email") val email: String? = null,
    @SerializedName("email_verified") val emailVerified: Boolean = false
)
