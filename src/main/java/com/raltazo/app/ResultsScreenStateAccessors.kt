/*
 * Thin getters and setters that read or write the value of a MutableState the caller owns, so
 * every write goes through Compose snapshot state and recomposes whatever reads it. None of them
 * keeps state of its own, and each takes the state object as its first argument.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

// The getters and setters of ResultsScreen's remembered states, under the names its parts call.

internal fun getSelectedSortMode(selectedSortMode: MutableState<String>): String = selectedSortMode.value

internal fun setAddToListOfferUrl(addToListOfferUrl: MutableState<String?>, url: String?) {
    addToListOfferUrl.value = url
}

internal fun setAlertOfferUrl(alertOfferUrl: MutableState<String?>, url: String?) {
    alertOfferUrl.value = url
}

internal fun setShowListsSignInDialog(showListsSignInDialog: MutableState<Boolean>, show: Boolean) {
    showListsSignInDialog.value = show
}

internal fun setShowAlertsSignInDialog(showAlertsSignInDialog: MutableState<Boolean>, show: Boolean) {
    showAlertsSignInDialog.value = show
}

internal fun getSelectedStoreFilters(selectedStoreFilters: MutableState<List<String>>): List<String> = selectedStoreFilters.value

/**
 * Replaces the whole selection with keys rather than adding to it.
 */
internal fun setSelectedStoreFilters(selectedStoreFilters: MutableState<List<String>>, keys: List<String>) {
    selectedStoreFilters.value = keys
}
