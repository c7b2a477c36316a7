/*
 * Click handler for adding a price alert's item to a shopping list, gated on whether a Google
 * account is linked.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class AddAlertToListClick(
    private val googleLinked: Boolean,
    private val onLoadSuggestions: (String) -> Unit,
    private val alert: ShoppingPriceAlertSummary,
    private val addToListAlertId: MutableState<String?>,
    private val showListsSignInDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        click()
    }

    private fun click() {
        // When linked, suggestions load for the item name snapshot before the alert id is set.
        // Otherwise only the sign-in flag is raised.
        if (googleLinked) {
            onLoadSuggestions(alert.itemNameSnapshot)
            addToListAlertId.value = alert.alertId
        } else {
            showListsSignInDialog.value = true
        }
    }
}
