package com.raltazo.app

/**
 * The subtotal text shown under one store's filter tag, e.g. buildItemsEstimatedCostLabel of that
 * store's items.
 */
data class StoreSubtotalMetric(
    val value: String,
)
