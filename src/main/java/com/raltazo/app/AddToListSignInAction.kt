/*
 * Click callback for one offer: with a linked Google account it stores the offer URL to start
 * adding to a list; otherwise it shows the lists sign-in dialog.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

@Suppress("KotlinFunctionalInterfaceVariables")
internal class AddToListSignInAction(
    val googleLinked: Boolean,
    val offer: OfferResult,
    val addToListOfferUrl: MutableState<String?>,
    val showListsSignInDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The link state is captured when the object is built, not read at click time.
        if (googleLinked) {
            setAddToListOfferUrl(addToListOfferUrl, offer.url)
        } else {
            setShowListsSignInDialog(showListsSignInDialog, true)
        }
    }
}
