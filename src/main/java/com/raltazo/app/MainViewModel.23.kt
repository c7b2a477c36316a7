package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()
    private var sessionId: String? = null
    private val appVersion: String = BuildConfig.VERSION_NAME
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState
    fun addFavoriteItemsToShoppingList(items: List<ShoppingListFavoriteItem>) {
        // Without an open list, nothing is sent and only an error is shown.
        val currentList = uiState.value.selectedShoppingList ?: run {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "Open a list first.")) }
            return
        }

        // Keep non-blank names, one entry per normalized name (falling back to the name itself)
        val normalizedItems = items
            .mapNotNull { item ->
                val cleanName = item.name.trim()
                // The trimmed name is what gets sent to the list.
                if (cleanName.isBlank()) null else item.copy(name = cleanName)
            }
            .distinctBy { it.normalizedName.trim().lowercase(Locale.US).ifBlank { it.name.trim().lowercase(Locale.US) } }

        // Covers empty input and input whose names are all blank.
        if (normalizedItems.isEmpty()) {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "Pick at least one favorite item.")) }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isAnalyzing = true, error = null) }
            try {
                // Snapshot taken after isAnalyzing is set. Suggestions and settings come from it
                // for every add.
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                var latestDetail: ShoppingListDetail? = null
                val addedItemsForEnrichment = mutableListOf<ShoppingListItem>()
                // Adds run one at a time. If one fails, the earlier ones stay added and control
                // jumps to the catch.
                normalizedItems.forEach { favorite ->
                    val match = state.shoppingListItemSuggestions.associateBy { suggestion ->
                        suggestion.normalizedName.trim().lowercase(Locale.US).ifBlank { suggestion.name.trim().lowercase(Locale.US) }
                    }[favorite.normalizedName.trim().lowercase(Locale.US).ifBlank { favorite.name.trim().lowercase(Locale.US) }]

                    // Match key is the same normalized-name-or-name key used for dedup. On
                    // duplicate keys associateBy keeps the last suggestion. Defaults: quantity 0
                    // or less becomes 1.0, a blank or missing unit becomes "pcs", and currency is
                    // set only when a price exists ("EUR" if blank). With no price, currency is
                    // null.
                    latestDetail = repository.addShoppingListItem(
                        state.settings.baseUrl,
                        state.settings.apiKey,
                        sessionId,
                        appVersion,
                        currentList.listId,
                        ShoppingListItemUpsertRequest(
                            item = favorite.name,
                            quantity = match?.quantity?.takeIf { value -> value > 0.0 }
                                ?: 1.0,
                            unit = match?.unit?.trim()?.ifBlank { "pcs" } ?: "pcs",
                            store = match?.store?.trim()?.ifBlank { null },
                            price = match?.price,
                            currency = if (match?.price != null) match?.currency?.trim()?.ifBlank { "EUR" } ?: "EUR" else null,
                            note = null
                        )
                    )
                    latestDetail?.let { detail -> findLatestShoppingListItem(detail, favorite.name) }
                        ?.let(addedItemsForEnrichment::add)
                }

                // Only the last returned detail is applied. If no call returned one, just clear
                // isAnalyzing.
                latestDetail?.let { detail ->
                    applyShoppingListDetail(detail)
                } ?: _uiState.update {
                    it.copy(isAnalyzing = false)
                }

                _uiState.update {
                    it.copy(
                        statusMessage = trlf(
                            it.settings.appLanguageCode,
                            if (normalizedItems.size == 1) "Added %d favorite item." else "Added %d favorite items.",
                            normalizedItems.size
                        )
                    )
                }
                refreshShoppingListItemSuggestions("")
                // Enrichment runs after all adds and the refresh, once per itemId.
                addedItemsForEnrichment.distinctBy { it.itemId }.forEach { item ->
                    maybeEnrichShoppingListItem(item)
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isAnalyzing = false,
                        error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to add favorite items.")
                    )
                }
            }
        }
    }

}
