/*
 * Gson-mapped reply to a sign-in exchange, carrying the profile and session ids, an optional
 * display name and linked identities.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class AuthExchangeResponse(
    @SerializedName("profile_id")
    val profileId: String,
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("display_name")
    val displayName: String? = null,
    @SerializedName("linked_identities")
    val linkedIdentities: List<LinkedIdentity> = emptyList(),
)
