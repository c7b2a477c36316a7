/*
 * Describes one store source in a Gson-mapped catalog, giving its country, language, store kind
 * and the product kinds it covers.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * When built in Kotlin without these values, productKinds is empty and enabled is true.
 */
data class StoreCatalogEntry(
    @SerializedName("source_id")
    val sourceId: String,
    @SerializedName("display_name")
    val displayName: String,
    @SerializedName("country_code")
    val countryCode: String,
    @SerializedName("country_name")
    val countryName: String,
    @SerializedName("language_code")
    val languageCode: String,
    @SerializedName("store_kind")
    val storeKind: String,
    @SerializedName("product_kinds")
    val productKinds: List<String> = emptyList(),
    @SerializedName("enabled")
    val enabled: Boolean = true,
)
