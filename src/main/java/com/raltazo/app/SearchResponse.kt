/*
 * Holds one search reply as read from JSON, with each field bound to its snake_case key through
 * Gson's SerializedName annotation.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * The progress counts and inferred categories are nullable, and debugPrompts defaults to an empty
 * list when built in Kotlin without it.
 */
data class SearchResponse(
    @SerializedName("search_id") val searchId: String,
    @SerializedName("status") val status: String,
    @SerializedName("offers") val offers: List<OfferResult>,
    @SerializedName("warnings") val warnings: List<String>,
    @SerializedName("debug_prompts") val debugPrompts: List<String> = emptyList(),
    @SerializedName("progress_completed_sources") val progressCompletedSources: Int? = null,
    @SerializedName("progress_total_sources") val progressTotalSources: Int? = null,
    @SerializedName("inferred_categories") val inferredCategories: List<SearchCategoryHint>? = null
)
