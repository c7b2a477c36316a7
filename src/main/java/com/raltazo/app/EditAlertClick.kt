/*
 * Click handler that marks one alert as being edited by writing its id into shared state.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class EditAlertClick(
    private val alert: ShoppingPriceAlertSummary,
    private val editAlertId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        click()
    }

    private fun click() {
        editAlertId.value = alert.alertId
    }
}
