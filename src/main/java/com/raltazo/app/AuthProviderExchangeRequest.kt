/*
 * Gson-mapped request body that names a provider and carries whichever of an ID token, access
 * token or auth code applies.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class AuthProviderExchangeRequest(
    @SerializedName("provider")
    val provider: String,
    @SerializedName("id_token")
    val idToken: String? = null,
    @SerializedName("access_token")
    val accessToken: String? = null,
    @SerializedName("auth_code")
    val authCode: String? = null,
)
