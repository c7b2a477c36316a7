/*
 * Names three sort orders, each carrying a lowercase string key.
 */
package com.raltazo.app

enum class SortMode(val apiValue: String) {
    LOWEST_TOTAL_COST("lowest_total_cost"),
    FASTEST_DELIVERY("fastest_delivery"),
    BEST_MATCH("best_match"),
}
