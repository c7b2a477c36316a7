/*
 * Binds the app settings screen to the shared view model. The screen draws the current
 * SearchUiState snapshot, and each toggle, text edit or refresh is passed straight to a view model
 * method. Back pops the navigation stack.
 */
package com.raltazo.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Reading uiState.value inside this composable subscribes it to the State, so the screen
 * recomposes whenever a new SearchUiState is published.
 */
@Composable
fun AppSettingsRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    viewModel: MainViewModel,
    uiState: State<SearchUiState>,
    navController: NavHostController
) {
    // Reset and token exchange go through ResetShoppingIdentity and ExchangeAuthProviderToken
    // objects built from the view model rather than direct method references.
    AppSettingsScreen(
            state = uiState.value,
            onBack = navController::popBackStack,
            onToggleExactOnly = viewModel::updateExactOnly,
            onToggleShakeToClearBought = viewModel::updateShakeToClearBought,
            onToggleCheckedItemsPlacement = viewModel::updateMoveCheckedItemsToBottom,
            onToggleNotifications =
                    viewModel::updateAppNotificationsEnabled,
            onToggleReplaceMatchedItemName = viewModel::updateReplaceMatchedItemNameByDefault,
            onBaseUrlChange = viewModel::updateBaseUrl,
            onApiKeyChange = viewModel::updateApiKey,
            onRefreshHealth = viewModel::healthCheck,
            onRefreshAuthProviders = viewModel::refreshAuthProviders,
            onResetShoppingIdentity = ResetShoppingIdentity(viewModel),
            onExchangeAuthProviderToken = ExchangeAuthProviderToken(viewModel),
            onOfferClick = viewModel::trackOfferClick,
            onDeleteAlert = viewModel::deletePriceAlert
    )
}
