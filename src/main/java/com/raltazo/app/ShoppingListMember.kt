package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * A profile that belongs to a list; role is "owner" or "member".
 */
data class ShoppingListMember(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("role") val role: String,
)
