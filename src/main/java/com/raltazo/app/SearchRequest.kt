/*
 * Pairs a query and its options as the two top-level JSON objects of a search request.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class SearchRequest(
    @SerializedName("query")
    val query: SearchInput,
    @SerializedName("options")
    val options: SearchOptions,
)
