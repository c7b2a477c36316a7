/*
 * Gson-mapped status of one provider: whether it is enabled and configured, with an optional
 * client id hint.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class AuthProviderStatus(
    @SerializedName("provider")
    val provider: String,
    @SerializedName("enabled")
    val enabled: Boolean,
    @SerializedName("configured")
    val configured: Boolean,
    @SerializedName("client_id_hint")
    val clientIdHint: String? = null,
)
