/*
 * Holds one shopping profile as Gson-mapped JSON, pairing a profile and session with an optional
 * name and linked providers.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class ShoppingProfile(
    @SerializedName("profile_id")
    val profileId: String,
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("display_name")
    val displayName: String? = null,
    @SerializedName("linked_providers")
    val linkedProviders: List<String> = emptyList(),
)
