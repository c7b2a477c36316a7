/*
 * Kinds of search query, each holding its lowercase string value in apiValue.
 */
package com.raltazo.app

enum class QueryType(val apiValue: String) {
    TEXT("text"),
    BARCODE("barcode"),
    IMAGE("image"),
}
