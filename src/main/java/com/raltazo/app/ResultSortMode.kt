/*
 * Result sort orders, each with a stable key and a display label.
 */
package com.raltazo.app

enum class ResultSortMode(
        val key: String,
        val label: String,
) {
    PRICE_ASC("price_asc", "Price low-high"),
    PRICE_DESC("price_desc", "Price high-low"),
    BEST_MATCH("best_match", "Best match"),
}
