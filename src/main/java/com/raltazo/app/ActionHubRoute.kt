package com.raltazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

@Composable
internal fun ActionHubRoute(
    viewModel: MainViewModel,
    uiState: State<SearchUiState>,
    navController: NavHostController
) {
  // Keyed on Unit, so it runs once when this route enters composition, not on every recomposition.
  // Home loads the lists with their price alerts and pending invites when it opens.
  LaunchedEffect(Unit) { refreshShoppingLists(viewModel)() }
  // Callbacks are passed by position, so their order must match ActionHubScreen's parameters
  // exactly.
  ActionHubScreen(
      uiState.value,
      {
        // Set before navigating so the query type is already in place when the destination opens.
        viewModel.updateQueryType(QueryType.TEXT)
        // launchSingleTop keeps repeated taps from stacking duplicate type_entry entries.
        navController.navigate("type_entry") { launchSingleTop = true }
      },
      { navController.navigate("barcode_scan") { launchSingleTop = true } },
      {
        viewModel.updateQueryType(QueryType.IMAGE)
        navController.navigate("photo_capture") { launchSingleTop = true }
      },
      { listId ->
        viewModel.openShoppingList(listId)
        navController.navigate("list_detail") { launchSingleTop = true }
      },
      viewModel::createShoppingList,
      viewModel::updateShoppingList,
      viewModel::deleteShoppingList,
      viewModel::upsertPriceAlertForOffer,
      deletePriceAlert(viewModel),
      // A price alert's "add to list" first loads the item suggestions for its name.
      { query: String -> viewModel.refreshShoppingListItemSuggestions(query) },
      { navController.navigate("settings") { launchSingleTop = true } },
      // Adds the alert's offer to the list the user picks.
      viewModel::addOfferToShoppingList,
      viewModel::refreshShoppingLists,
      viewModel::shareShoppingListWithEmail,
      viewModel::joinShoppingList,
      viewModel::acceptPendingShoppingListInvite,
      viewModel::declinePendingShoppingListInvite,
      viewModel::submitFeedbackReport,
      viewModel::dismissFeedbackMessage,
      onAppLanguageChanged = viewModel::updateAppLanguage,
      // The picker's choice replaces the form's selectedSourceIds.
      onApplyStoreSelection = viewModel::selectVisibleSources,
      onRefreshAuthProviders = viewModel::refreshAuthProviders,
      onResetShoppingIdentity = viewModel::resetShoppingIdentity,
      onExchangeAuthProviderToken = viewModel::exchangeAuthProviderToken,
      onCreateListAndAddAlert = viewModel::createShoppingListAndAddOffer,
  )
}
