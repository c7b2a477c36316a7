package com.raltazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

@Composable
private fun ActionHubRoute(
    viewModel: MainViewModel,
    uiState: State<SearchUiState>,
    navController: NavHostController
) {
  // Keyed on Unit, so it runs once when this route enters composition, not on every recomposition.
  LaunchedEffect(Unit) { viewModel.actionHubEffect() }
  // Callbacks are passed by position, so their order must match ActionHubScreen's parameters
  // exactly.
  ActionHubScreen(
      uiState.value,
      {
        // Set before navigating so the query type is already in place when the destination opens.
        viewModel.updateQueryType(QueryType.TEXT)
        // launchSingleTop keeps repeated taps from stacking duplicate text_search entries.
        navController.navigate("text_search") { launchSingleTop = true }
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
      viewModel::removePriceAlert,
      viewModel::togglePriceAlert,
      { navController.navigate("settings") { launchSingleTop = true } },
      viewModel::addShoppingListItem,
      viewModel::removeShoppingListItem,
      viewModel::refreshShoppingLists,
      viewModel::shareShoppingList,
      viewModel::updateShoppingListItem,
      viewModel::createBudget,
      viewModel::updateBudget,
      viewModel::joinShoppingList,
      viewModel::acceptPendingShoppingListInvite,
      viewModel::declinePendingShoppingListInvite,
      viewModel::submitFeedbackReport,
      viewModel::dismissFeedbackMessage
  )
}
