/*
 * Carries the search filters and limits, which Gson writes under snake_case keys.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * condition and sortBy are plain strings, unlike the form's enum fields; sourceIds defaults to
 * null, so Gson by default omits source_ids rather than sending an empty list.
 */
data class SearchOptions(
    @SerializedName("exact_only")
    val exactOnly: Boolean,
    @SerializedName("allow_alternatives")
    val allowAlternatives: Boolean,
    @SerializedName("condition")
    val condition: String,
    @SerializedName("ship_to_country")
    val shipToCountry: String,
    @SerializedName("sort_by")
    val sortBy: String,
    @SerializedName("max_results_per_source")
    val maxResultsPerSource: Int,
    @SerializedName("source_ids")
    val sourceIds: List<String>? = null,
)
