/*
 * Holds one offer read from JSON: listing, price, shipping, seller and match details, each mapped
 * from a snake_case key.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * Gson does not run Kotlin constructors or defaults when it builds this class, so a key missing
 * from the JSON leaves the field null even if it is typed non-null. Price is required, while
 * shippingCost may be null.
 */
data class OfferResult(
    @SerializedName("source") val source: String,
    @SerializedName("url") val url: String,
    @SerializedName("affiliate_url") val affiliateUrl: String? = null,
    @SerializedName("title") val title: String,
    @SerializedName("brand") val brand: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("condition") val condition: String,
    @SerializedName("price") val price: Double,
    @SerializedName("currency") val currency: String,
    @SerializedName("shipping_cost") val shippingCost: Double? = null,
    @SerializedName("ships_to_si") val shipsToSi: Boolean? = null,
    @SerializedName("delivery_estimate_days") val deliveryEstimateDays: Int? = null,
    @SerializedName("seller") val seller: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("match_type") val matchType: String,
    @SerializedName("match_confidence") val matchConfidence: Double
)
