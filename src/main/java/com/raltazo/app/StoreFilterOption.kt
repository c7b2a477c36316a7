package com.raltazo.app

/**
 * A store choice in a filter: key is what the selection holds, label is what the user sees.
 */
data class StoreFilterOption(
    val key: String,
    val label: String,
)
