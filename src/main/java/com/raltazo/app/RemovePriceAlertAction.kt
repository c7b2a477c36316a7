/*
 * Zero-argument click callback that passes the bound alert's id to the removal handler.
 */
package com.raltazo.app

internal class RemovePriceAlertAction(
    private val onRemovePriceAlert: (String) -> Unit,
    private val alert: ShoppingPriceAlertSummary,
) : () -> Unit {
    override fun invoke() {
        onRemovePriceAlert(alert.alertId)
    }
}
