/*
 * Gson-mapped reply to a push token registration, giving the token and provider with their profile
 * and session ids and an active flag.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class PushTokenRegistrationResponse(
        @SerializedName("profile_id") val profileId: String,
        @SerializedName("session_id") val sessionId: String,
        @SerializedName("provider") val provider: String,
        @SerializedName("token") val token: String,
        @SerializedName("active") val active: Boolean = true,
)
