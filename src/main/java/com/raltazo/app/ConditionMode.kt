package com.raltazo.app

/**
 * apiValue is the string sent as SearchOptions.condition.
 */
enum class ConditionMode(val apiValue: String) {
    ANY("any"),
}
