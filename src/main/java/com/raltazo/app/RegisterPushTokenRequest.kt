/*
 * Gson body carrying a push token, with the provider defaulting to fcm when not given.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class RegisterPushTokenRequest(
        @SerializedName("token") val token: String,
        @SerializedName("provider") val provider: String = "fcm",
)
