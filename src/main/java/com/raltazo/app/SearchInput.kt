/*
 * Describes the query part of a search, which Gson maps to JSON under snake_case keys.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * Only type is required; the other inputs default to null, which Gson's default settings leave out
 * of the JSON.
 */
data class SearchInput(
    @SerializedName("type")
    val type: String,
    @SerializedName("barcode")
    val barcode: String? = null,
    @SerializedName("text")
    val text: String? = null,
    @SerializedName("product_url")
    val productUrl: String? = null,
    @SerializedName("image_base64")
    val imageBase64: String? = null,
)
