/*
 * Same branching as the list action, but for alerts: a linked account records the offer URL, and
 * otherwise the alerts sign-in dialog is raised.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

@Suppress("KotlinFunctionalInterfaceVariables")
internal class AlertSignInAction(
    val googleLinked: Boolean,
    val offer: OfferResult,
    val alertOfferUrl: MutableState<String?>,
    val showAlertsSignInDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (googleLinked) {
            setAlertOfferUrl(alertOfferUrl, offer.url)
        } else {
            setShowAlertsSignInDialog(showAlertsSignInDialog, true)
        }
    }
}
