package com.raltazo.app

import androidx.compose.runtime.MutableState

// The getters and setters of ResultsScreen's remembered states, under the names its parts call.

internal fun ResultsScreenLambda290(selectedSortMode: MutableState<String>): String = selectedSortMode.value

internal fun ResultsScreenLambda293(addToListOfferUrl: MutableState<String?>, url: String?) {
    addToListOfferUrl.value = url
}

internal fun ResultsScreenLambda295(alertOfferUrl: MutableState<String?>, url: String?) {
    alertOfferUrl.value = url
}

internal fun ResultsScreenLambda297(showListsSignInDialog: MutableState<Boolean>, show: Boolean) {
    showListsSignInDialog.value = show
}

internal fun ResultsScreenLambda299(showAlertsSignInDialog: MutableState<Boolean>, show: Boolean) {
    showAlertsSignInDialog.value = show
}

internal fun ResultsScreenLambda310(selectedStoreFilters: MutableState<List<String>>): List<String> = selectedStoreFilters.value

internal fun ResultsScreenLambda311(selectedStoreFilters: MutableState<List<String>>, keys: List<String>) {
    selectedStoreFilters.value = keys
}
