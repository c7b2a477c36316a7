/*
 * Gson payload whose only field, display_name, may be null.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class ProfileBootstrapRequest(
        @SerializedName("display_name") val displayName: String? = null,
)
