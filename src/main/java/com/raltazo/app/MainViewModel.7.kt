package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()
    private val _uiState = MutableStateFlow(SearchUiState(appVersionName = BuildConfig.VERSION_NAME))
    val uiState: StateFlow<SearchUiState> = _uiState
    private var sessionId: String? = null
    private val appVersion: String = BuildConfig.VERSION_NAME

    fun addShoppingListItem(
        name: String,
        quantity: String,
        unit: String,
        store: String,
        price: String,
        note: String,
    ) {
        // The list is read once here, so the request targets this list even if the selection
        // changes while the coroutine runs.
        val selectedList = uiState.value.selectedShoppingList
        if (selectedList == null) {
            _uiState.update { it.copy(errorMessage = trlf(it.settings.appLanguageCode, "Open a list first.")) }
            return
        }
        val trimmedName = name.trim()
        if (trimmedName.isBlank()) {
            _uiState.update { it.copy(errorMessage = trlf(it.settings.appLanguageCode, "Item name is required.")) }
            return
        }
        // A blank unit becomes "pcs", and the duplicate check and the request both use that same
        // value.
        val normalizedUnit = unit.trim().ifBlank { "pcs" }
        viewModelScope.launch {
            var createdItem: ShoppingListItem? = null
            _uiState.update { it.copy(isAddingShoppingListItem = true, errorMessage = null) }
            try {
                val currentState = uiState.value
                // A null result stops the add before any state beyond the busy flag changes.
                requireGoogleLinkedProfile(currentState) ?: return@launch
                // When a duplicate action is built, nothing is sent. The action is stored for the
                // user to resolve and the busy flag is cleared.
                buildPendingDuplicateListAction(
                    detail = selectedList,
                    listId = selectedList.listId,
                    itemName = trimmedName,
                    quantity = quantity,
                    unit = normalizedUnit,
                )?.let { pendingDuplicateAction ->
                    _uiState.update {
                        it.copy(
                            isAddingShoppingListItem = false,
                            pendingDuplicateListAction = pendingDuplicateAction,
                        )
                    }
                    return@launch
                }
                // A comma decimal is accepted, so "1,5" becomes 1.5. Unparseable text becomes
                // null. The currency is "EUR" whenever the price text is non-blank, even if the
                // amount fails to parse.
                val detail = repository.addShoppingListItem(
                    baseUrl = currentState.settings.baseUrl,
                    apiKey = currentState.settings.apiKey,
                    sessionId,
                    appVersion,
                    selectedList.listId,
                    ShoppingListItemUpsertRequest(
                        name = trimmedName,
                        quantity = quantity.trim().takeIf { it.isNotBlank() }?.replace(',', '.')?.toDoubleOrNull(),
                        unit = normalizedUnit,
                        store = store.trim().takeIf { it.isNotBlank() },
                        priceAmount = price.trim().takeIf { it.isNotBlank() }?.replace(',', '.')?.toDoubleOrNull(),
                        priceCurrencyCode = price.trim().takeIf { it.isNotBlank() }?.let { "EUR" },
                        note = note.trim().takeIf { it.isNotBlank() },
                        null,
                    ),
                )
                // Enrichment runs only if the new item can be found in the returned detail.
                createdItem = findLatestShoppingListItem(detail, trimmedName)
                applyShoppingListDetail(detail)
                _uiState.update { it.copy(message = trlf(it.settings.appLanguageCode, "Item added.")) }
                refreshShoppingListItemSuggestions(trimmedName)
                createdItem?.let { item ->
                    maybeEnrichShoppingListItem(item, forceRefresh = true)
                }
            } catch (exception: Exception) {
                // A fixed translated text is used when the exception has no message.
                _uiState.update {
                    it.copy(
                        isAddingShoppingListItem = false,
                        errorMessage = exception.message
                            ?: trlf(it.settings.appLanguageCode, "Failed to add shopping list item."),
                    )
                }
            }
        }
    }

}
