package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()
    private val appVersion: String

    private var sessionId: String? = null

    private val _uiState: MutableStateFlow<SearchUiState>
    val uiState: StateFlow<SearchUiState>

    // Archived lists are left out of the overview.
    private suspend fun loadShoppingLists(settings: SearchUiState): List<ShoppingListSummary> {
        return repository.getShoppingLists(settings.settings.baseUrl, settings.settings.apiKey, sessionId, appVersion)
            .filterNot { it.archived }
    }

    private suspend fun loadPriceAlerts(settings: SearchUiState): List<ShoppingPriceAlertSummary> {
        return repository.getPriceAlerts(settings.settings.baseUrl, settings.settings.apiKey, sessionId, appVersion)
    }

    private suspend fun loadPriceAlertsSafely(
        settings: SearchUiState,
        fallback: List<ShoppingPriceAlertSummary>,
    ): List<ShoppingPriceAlertSummary> {
        // Any failure yields the caller's fallback instead of an exception.
        return runCatching { loadPriceAlerts(settings) }
            .getOrElse { fallback }
    }


    private suspend fun loadPendingShoppingListInvites(settings: SearchUiState): List<IncomingShoppingListInvite> {
        return repository.getPendingShoppingListInvites(settings.settings.baseUrl, settings.settings.apiKey, sessionId, appVersion)
    }

    private suspend fun loadPendingShoppingListInvitesSafely(
        settings: SearchUiState,
        fallback: List<IncomingShoppingListInvite>,
    ): List<IncomingShoppingListInvite> {
        return runCatching { loadPendingShoppingListInvites(settings) }
            .getOrElse { fallback }
    }



    private suspend fun loadFavoriteShoppingItemsSafely(
        settings: SearchUiState,
        fallback: List<ShoppingListFavoriteItem>,
    ): List<ShoppingListFavoriteItem> {
        return runCatching { loadFavoriteShoppingItems(settings) }
            .getOrElse { fallback }
    }

    private suspend fun loadListOverviewMetadataSafely(
        settings: SearchUiState,
        lists: List<ShoppingListSummary>,
        currentProfileId: String?,
        fallbackSharedWithByListId: Map<String, List<String>>,
        fallbackEstimatedCostByListId: Map<String, String>,
    ): Pair<Map<String, List<String>>, Map<String, String>> {
        // Either both maps come from the fresh load or both come from the fallbacks, never a mix.
        return runCatching {
            loadListOverviewMetadata(settings, lists, currentProfileId)
        }.getOrElse {
            fallbackSharedWithByListId to fallbackEstimatedCostByListId
        }
    }

    private suspend fun applyShoppingListDetail(detail: ShoppingListDetail) {
        // One snapshot supplies the base URL, API key and profile for every fetch below, so all of
        // them hit the same endpoint with the same credentials.
        val settings = uiState.value
        // This fetch is not wrapped, so if it fails the exception propagates and the state is left
        // unchanged, including the selected detail.
        val lists = loadShoppingLists(settings)
        // On failure the alerts already in state are kept instead of being cleared.
        val priceAlerts = loadPriceAlertsSafely(settings, _uiState.value.activePriceAlerts)

        // This is null when no shopping profile is set, and null is passed on as is.
        val profileId = settings.shoppingProfile?.profileId

        // Both maps fall back together, so a failed metadata load keeps the previous sharing and
        // cost values for every list.
        val (sharedWithByListId, estimatedCostByListId) = loadListOverviewMetadataSafely(
            settings,
            lists,
            profileId,
            _uiState.value.sharedWithByListId,
            _uiState.value.estimatedCostByListId,
        )

        _uiState.update { state ->
            state.copy(
                shoppingLists = lists,
                activePriceAlerts = priceAlerts,
                selectedShoppingList = detail,
                shoppingItemEnrichmentSuggestions = retainRelevantShoppingItemEnrichments(
                    existing = state.shoppingItemEnrichmentSuggestions,
                    detail = detail,
                ),
                refreshingShoppingItemIds = retainRelevantRefreshingShoppingItemIds(
                    existing = state.refreshingShoppingItemIds,
                    detail = detail,
                ),
                sharedWithByListId = sharedWithByListId,
                estimatedCostByListId = estimatedCostByListId,
            )
        }
    }


}
