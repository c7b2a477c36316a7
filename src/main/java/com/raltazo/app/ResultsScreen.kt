package com.raltazo.app

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The offers of the current search, sorted and filtered by store on the screen; from an offer the
 * user opens it, sets or edits its price alert or adds it to a list. Sort and store choices live
 * only as long as the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultsScreen(
    onOpenSettings: () -> Unit,
    viewModel: MainViewModel,
    uiState: SearchUiState,
) {
    val context = LocalContext.current
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val snackbarHostState = remember { SnackbarHostState() }
    val selectedSortModeState = remember(calculation = ResultsScreenSelectedSortModeState)
    val selectedStoreFiltersState = remember(calculation = ResultsScreenSelectedStoreFiltersState)
    val storeFiltersInitializedState = remember(calculation = ResultsScreenStoreFiltersInitializedState)
    val alertOfferUrlState = remember(calculation = ResultsScreenAlertOfferUrlState)
    val showAlertsSignInDialogState = remember(calculation = ResultsScreenShowAlertsSignInDialogState)
    val addToListOfferUrlState = remember(calculation = ResultsScreenAddToListOfferUrlState)
    val showListsSignInDialogState = remember(calculation = ResultsScreenShowListsSignInDialogState)

    val googleLinked = uiState.shoppingProfile?.linkedProviders.orEmpty()
        .any { it.equals(AuthProvider.GOOGLE.apiValue, ignoreCase = true) }
    // One option per store that has offers, in the order the offers came in, named as the catalog
    // names it.
    val availableStoreFilters = uiState.offers.map { it.source }.distinct()
        .map { StoreFilterOption(key = it, label = uiState.viewModelSourceDisplayName(it)) }
    val availableStoreKeys = availableStoreFilters.map { it.key }
    LaunchedEffect(availableStoreKeys) {
        // The first stores to answer are all selected; stores that answer later are added to the
        // selection, so live results show as they land, also those first seen with the final poll.
        if (!storeFiltersInitializedState.value) {
            if (availableStoreKeys.isNotEmpty()) {
                selectedStoreFiltersState.value = availableStoreKeys
                storeFiltersInitializedState.value = true
            }
        } else {
            selectedStoreFiltersState.value = (selectedStoreFiltersState.value + availableStoreKeys).distinct()
        }
    }
    val sortModes = ResultSortMode.entries
    val selectedSortOption = sortModes.firstOrNull { it.key == selectedSortModeState.value } ?: ResultSortMode.PRICE_ASC
    val selectedStoreKeys = selectedStoreFiltersState.value.toSet()
    val filteredOffers = uiState.offers.filter { it.source in selectedStoreKeys }
    val visibleOffers = when (selectedSortOption) {
        ResultSortMode.PRICE_ASC -> filteredOffers.sortedBy { it.price }
        ResultSortMode.PRICE_DESC -> filteredOffers.sortedByDescending { it.price }
        ResultSortMode.BEST_MATCH -> filteredOffers.sortedByDescending { it.matchConfidence }
    }
    val debugNoticeItems = uiState.warnings + uiState.debugPrompts
    val onOfferOpened: (OfferResult, Int) -> Unit = remember(viewModel) { trackOfferClick(viewModel) }

    // Errors (a refused alert price, a failed search) and notices (alert saved, added to list)
    // show as snackbars; a notice is cleared once shown.
    LaunchedEffect(uiState.error) {
        uiState.error?.let { snackbarHostState.showSnackbar(it) }
    }
    LaunchedEffect(uiState.shoppingListError) {
        uiState.shoppingListError?.let { snackbarHostState.showSnackbar(it) }
    }
    LaunchedEffect(uiState.shoppingListNotice) {
        uiState.shoppingListNotice?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.dismissShoppingListNotice()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr("Results", "Rezultati")) },
                navigationIcon = { ResultsBackButton(handleBack = { backDispatcher?.onBackPressed() }) },
                actions = {
                    if (isSearchActive(uiState)) {
                        TextButton(onClick = cancelActiveSearch(viewModel)) {
                            Text(tr("Cancel search", "Prekliči iskanje"))
                        }
                    }
                    IconButton(onClick = onOpenSettings) {
                        SettingsIcon()
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = ResultsScreenLazyContent(
                state = uiState,
                visibleOffers = visibleOffers,
                debugNoticeItems = debugNoticeItems,
                availableStoreFilters = availableStoreFilters,
                selectedSortOption = selectedSortOption,
                sortModes = sortModes,
                selectedSortModeState = selectedSortModeState,
                selectedStoreFiltersState = selectedStoreFiltersState,
                onOfferOpened = onOfferOpened,
                context = context,
                googleLinked = googleLinked,
                alertOfferUrlState = alertOfferUrlState,
                showAlertsSignInDialogState = showAlertsSignInDialogState,
                addToListOfferUrlState = addToListOfferUrlState,
                showListsSignInDialogState = showListsSignInDialogState,
            ),
        )
    }

    val alertOffer = alertOfferUrlState.value?.let { url -> uiState.offers.firstOrNull { it.url == url } }
    if (alertOffer != null) {
        OfferPriceAlertDialog(
            offer = alertOffer,
            existingAlert = findPriceAlertForOffer(uiState.activePriceAlerts, alertOffer),
            onSave = { targetPrice ->
                viewModel.upsertPriceAlertForOffer(alertOffer, targetPrice, alertOffer.currency)
                alertOfferUrlState.value = null
            },
            onDismiss = { alertOfferUrlState.value = null },
        )
    }

    val addToListOffer = addToListOfferUrlState.value?.let { url -> uiState.offers.firstOrNull { it.url == url } }
    if (addToListOffer != null) {
        // Suggestions for the offer's title are loaded when the dialog opens.
        LaunchedEffect(addToListOffer.url) {
            viewModel.refreshShoppingListItemSuggestions(addToListOffer.title)
        }
        AddOfferToListDialog(
            offer = addToListOffer,
            defaultStore = uiState.viewModelSourceDisplayName(addToListOffer.source),
            lists = uiState.shoppingLists,
            suggestions = uiState.shoppingListItemSuggestions,
            onAddToExisting = { listId, itemName, quantity, unit, store ->
                viewModel.addOfferToShoppingList(listId, addToListOffer, itemName, quantity, unit, store)
                addToListOfferUrlState.value = null
            },
            onCreateAndAdd = { name, itemName, quantity, unit, store ->
                viewModel.createShoppingListAndAddOffer(name, addToListOffer, itemName, quantity, unit, store)
                addToListOfferUrlState.value = null
            },
            onDismiss = { addToListOfferUrlState.value = null },
        )
    }

    if (showAlertsSignInDialogState.value) {
        ResultsSignInDialog(
            message = tr(
                "In order to use price alerts, you have to be logged in with Google.",
                "Za cenovna opozorila se moraš prijaviti z Googlom.",
            ),
            onOpenSettings = {
                showAlertsSignInDialogState.value = false
                onOpenSettings()
            },
            onDismiss = { showAlertsSignInDialogState.value = false },
        )
    }
    if (showListsSignInDialogState.value) {
        ResultsSignInDialog(
            message = tr(
                "In order to use lists, you have to be logged in with Google.",
                "Za sezname se moraš prijaviti z Googlom.",
            ),
            onOpenSettings = {
                showListsSignInDialogState.value = false
                onOpenSettings()
            },
            onDismiss = { showListsSignInDialogState.value = false },
        )
    }
}

/**
 * Tells an unlinked user to sign in with Google; the sign-in itself is in Settings.
 */
@Composable
private fun ResultsSignInDialog(
    message: String,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Sign in with Google", "Prijava z Googlom")) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = onOpenSettings) { Text(tr("Open settings", "Odpri nastavitve")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr("Cancel", "Prekliči")) }
        },
    )
}
