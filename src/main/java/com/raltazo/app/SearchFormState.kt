/*
 * Holds every field of the search form as one immutable value; its defaults describe an untouched
 * form.
 */
package com.raltazo.app

/**
 * imageBase64 stays null until an image is chosen, while imageSummary holds the text shown for the
 * image choice.
 */
data class SearchFormState(
    val queryType: QueryType = QueryType.TEXT,
    val textQuery: String = "",
    val barcodeValue: String = "",
    val imageBase64: String? = null,
    val imageSummary: String = "No image selected",
    val exactOnly: Boolean = false,
    val condition: ConditionMode = ConditionMode.ANY,
    val shipToCountry: String = defaultShipToCountry(),
    val sortBy: SortMode = SortMode.LOWEST_TOTAL_COST,
    val maxResults: Int = 50,
    val selectedSourceIds: List<String> = emptyList(),
)
