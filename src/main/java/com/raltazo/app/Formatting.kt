package com.raltazo.app

import java.math.BigDecimal
import java.util.Locale

/**
 * Locale.US keeps the decimal point whatever the device locale, e.g. 3.5 and "EUR" give
 * "3.50 EUR".
 */
internal fun formatPrice(price: Double, currency: String): String =
    String.format(Locale.US, "%.2f %s", price, currency)

/**
 * One currency's total for a cost label, e.g. "EUR" and 6.0 give "6.00 EUR".
 */
internal fun formatEstimatedCost(currency: String, amount: Double): String = formatPrice(amount, currency)

/**
 * Price text for an input field, e.g. 2.0 gives "2.00"; a missing price gives "".
 */
internal fun formatPriceInput(price: Double?): String =
    price?.let { String.format(Locale.US, "%.2f", it) }.orEmpty()

/**
 * Quantity text for an input field without trailing zeros, e.g. 2.0 gives "2" and 1.50 gives
 * "1.5"; a missing quantity gives "".
 */
internal fun formatQuantityInput(quantity: Double?): String =
    quantity?.let { BigDecimal.valueOf(it).stripTrailingZeros().toPlainString() }.orEmpty()

/**
 * Estimated cost of the priced items, one total per currency: a list's cost label and a store's
 * subtotal.
 */
internal fun buildItemsEstimatedCostLabel(items: List<ShoppingListItem>): String? {
    val totalsByCurrency = linkedMapOf<String, Double>()
    items.forEach { item ->
        val price = item.price ?: return@forEach
        // Missing or blank currencies count as EUR; trimming and upper-casing merge " eur"
        // into "EUR".
        val currency = item.currency
            ?.trim()
            ?.uppercase(Locale.US)
            .orEmpty()
            .ifBlank { "EUR" }
        // A missing, zero or negative quantity counts as 1, so a priced item always adds at
        // least its price.
        val quantity = item.quantity?.takeIf { it > 0.0 } ?: 1.0
        totalsByCurrency[currency] = (totalsByCurrency[currency] ?: 0.0) + (price * quantity)
    }
    // Null when no item has a price, so the list gets no cost entry.
    if (totalsByCurrency.isEmpty()) return null

    // Sorted by currency code and joined, e.g. EUR 6.0 and USD 5.0 give the EUR label, " + ",
    // then the USD label.
    return totalsByCurrency.entries
        .sortedBy { it.key }
        .joinToString(" + ") { entry -> formatEstimatedCost(entry.key, entry.value) }
}
