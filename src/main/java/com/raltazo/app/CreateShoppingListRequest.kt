package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class CreateShoppingListRequest(
    @SerializedName("name") val name: String,
    @SerializedName("color") val color: String? = null,
)
