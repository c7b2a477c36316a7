package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val _uiState = MutableStateFlow(SearchUiState())

    private val uiState: StateFlow<SearchUiState> = _uiState
    fun refreshShoppingItemEnrichmentsForSelectedList() {
        // With no selected list, nothing changes, not even the status message.
        val selectedList = uiState.value.selectedShoppingList ?: return
        // Snapshot taken before launching; later edits to the list do not affect this run.
        val itemsToRefresh = selectedList.items.sortedBy {
            it.normalizedName
        }
        // An empty list only sets a status and never toggles the refreshing flag.
        if (itemsToRefresh.isEmpty()) {
            _uiState.update {
                it.copy(statusMessage = trlf(it.settings.appLanguageCode, "No items to refresh."))
            }
            return
        }
        _uiState.update {
            it.copy(
                isRefreshingShoppingItemEnrichments = true,
                statusMessage = trlf(
                    it.settings.appLanguageCode,
                    if (itemsToRefresh.size == 1) "Refreshing matches for %d item." else "Refreshing matches for %d items.",
                    itemsToRefresh.size
                )
            )
        }
        viewModelScope.launch {
            try {
                // Holds storage keys of items with at least one match. It replaces the previous
                // highlight set entirely, so items that no longer match lose their highlight.
                val highlightedNames = buildSet<String> {
                    itemsToRefresh.forEach { item ->
                        val matches = findPriceMatchesForShoppingItem(
                            item,
                            publicOffers,
                            myPriceOffers,
                            uiState.value.shoppingItemEnrichments
                        )
                        if (matches.isNotEmpty()) {
                            add(item.storageKey)
                        }
                    }
                }

                _uiState.update { state ->
                    state.copy(
                        isRefreshingShoppingItemEnrichments = false,
                        recentlyMatchedShoppingItemKeys = highlightedNames,
                        statusMessage = trlf(
                            state.settings.appLanguageCode,
                            if (itemsToRefresh.size == 1) "Matches refreshed for %d item." else "Matches refreshed for %d items.",
                            itemsToRefresh.size
                        )
                    )
                }
            } catch (error: Throwable) {
                // Any failure, not only Exception, clears the refreshing flag so the UI never
                // stays stuck refreshing; the message is the localized prefix plus the error text.
                _uiState.update { state ->
                    state.copy(
                        isRefreshingShoppingItemEnrichments = false,
                        statusMessage = trFallback(
                            state.settings.appLanguageCode,
                            "Refresh failed:"
                        ) + " ${error.toReadableMessage()}"
                    )
                }
            }
        }
    }
}
