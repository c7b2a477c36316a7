/*
 * Gson-mapped category name with confidence and evidence count, both defaulting to zero when built
 * in Kotlin without them.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class SearchCategoryHint(
        @SerializedName("name") val name: String,
        @SerializedName("confidence") val confidence: Double = 0.0,
        @SerializedName("evidence_count") val evidenceCount: Int = 0,
)
