package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()
    /**
     * A fresh random id is made for each ViewModel instance and sent with every repository call.
     */
    private var sessionId = UUID.randomUUID().toString()
    private val appVersion = BuildConfig.VERSION_NAME

    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    fun updateShoppingListItem(
        itemId: String,
        name: String,
        quantity: String,
        unit: String,
        store: String,
        price: String,
        note: String,
    ) {
        val state = uiState.value
        // The list is captured before the coroutine starts, so the update targets the list that
        // was open at call time.
        val detail = state.selectedShoppingList
        if (detail == null) {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "Open a list first.")) }
            return
        }
        // Validation runs before launching, so these errors never set shoppingUpdating.
        val safeName = name.trim()
        if (safeName.isBlank()) {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "Item name is required.")) }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(shoppingUpdating = true, error = null) }
            try {
                val currentState = uiState.value
                // Only the presence of a linked profile matters here.
                requireGoogleLinkedProfile(currentState) ?: return@launch
                val baseUrl = currentState.settings.baseUrl
                val apiKey = currentState.settings.apiKey
                // Example: price " 3,50 " becomes 3.5 with currencyCode "EUR". The currency is set
                // whenever the price text is non-blank, even if it doesn't parse. Quantity text
                // that doesn't parse is sent as null, and a blank unit is sent as "pcs".
                val payload =
                    ShoppingListItemUpsertRequest(
                        name = safeName,
                        quantity = quantity.trim().takeIf { it.isNotBlank() }?.toDoubleOrNull(),
                        quantityUnit = unit.trim().ifBlank { "pcs" },
                        storeName = store.trim().takeIf { it.isNotBlank() },
                        // Accept a comma as decimal separator.
                        currentPrice = price.trim().takeIf { it.isNotBlank() }?.replace(',', '.')?.toDoubleOrNull(),
                        currencyCode = price.trim().takeIf { it.isNotBlank() }?.let { "EUR" },
                        note = note.trim().takeIf { it.isNotBlank() },
                        offerUrl = detail.items.firstOrNull { it.itemId == itemId }?.offerUrl,
                    )
                val updated =
                    repository.updateShoppingListItem(
                        baseUrl,
                        apiKey,
                        sessionId,
                        appVersion,
                        detail.listId,
                        itemId,
                        payload,
                    )
                applyShoppingListDetail(updated)
                // Suggestions are refreshed only after the update succeeds, keyed by the trimmed
                // name.
                refreshShoppingListItemSuggestions(safeName)
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        shoppingUpdating = false,
                        error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to update shopping list item."),
                    )
                }
            }
        }
    }


    fun toggleShoppingListItem(itemId: String, checked: Boolean) {
        // With no list open, the toggle is dropped without setting an error.
        val currentDetail = uiState.value.selectedShoppingList ?: return
        // Unlike updates, a toggle does not set shoppingUpdating.
        viewModelScope.launch {
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                val baseUrl = state.settings.baseUrl
                val apiKey = state.settings.apiKey
                val updated =
                    repository.toggleShoppingListItem(
                        baseUrl,
                        apiKey,
                        sessionId,
                        appVersion,
                        currentDetail.listId,
                        itemId,
                        checked,
                    )
                applyShoppingListDetail(updated)
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to toggle item."))
                }
            }
        }
    }


}
