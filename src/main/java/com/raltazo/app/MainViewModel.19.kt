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
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState
    private var sessionId: String? = null
    private val appVersion: String = ""

    fun upsertShoppingListItemPriceAlert(
        itemId: String,
        targetPrice: String,
        currency: String,
    ) {
        // Checks run in order (list, then price, then item), and each failure sets errorMessage
        // and returns before a coroutine starts.
        val selectedList = uiState.value.selectedShoppingList ?: run {
            _uiState.update { it.copy(errorMessage = trlf(it.settings.appLanguageCode, "Open a list first.")) }
            return
        }
        // Accepts a decimal comma, so "3,49" parses as 3.49. Blank, non-numeric, zero and negative
        // input are all rejected before any request.
        val parsedPrice = targetPrice.trim().replace(',', '.').toDoubleOrNull()
        if (parsedPrice == null || parsedPrice <= 0.0) {
            _uiState.update { it.copy(errorMessage = trlf(it.settings.appLanguageCode, "Enter a valid alert price.")) }
            return
        }
        // The item is resolved up front so an unknown id never reaches the repository and its name
        // is available for the status message.
        val item = selectedList.items.firstOrNull { it.itemId == itemId } ?: run {
            _uiState.update { it.copy(errorMessage = trlf(it.settings.appLanguageCode, "List item not found.")) }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isShoppingBusy = true, errorMessage = null) }
            try {
                // State is re-read inside the coroutine, so the request uses the settings current
                // when it runs.
                val state = uiState.value
                // A null result ends the coroutine without calling the repository.
                requireGoogleLinkedProfile(state) ?: return@launch
                // Blank currency falls back to "EUR". Consent and enablement are always sent as
                // true.
                val detail = repository.upsertShoppingListItemPriceAlert(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedList.listId,
                    itemId = itemId,
                    request = ShoppingListItemPriceAlertUpsertRequest(
                        targetPrice = parsedPrice,
                        targetCurrency = currency.trim().ifBlank { "EUR" },
                        consentAccepted = true,
                        alertEnabled = true,
                    ),
                )
                applyShoppingListDetail(detail)
                _uiState.update {
                    it.copy(statusMessage = trlf(it.settings.appLanguageCode, "Price alert saved for %s.", item.name))
                }
            } catch (e: Exception) {
                // The server's message wins over the localized fallback. This branch always clears
                // isShoppingBusy.
                _uiState.update {
                    it.copy(
                        isShoppingBusy = false,
                        errorMessage = e.message ?: trlf(it.settings.appLanguageCode, "Failed to save price alert."),
                    )
                }
            }
        }
    }

    fun deleteShoppingListItemPriceAlert(itemId: String) {
        // Unlike upsert, a missing list or item returns silently with no errorMessage.
        val selectedList = uiState.value.selectedShoppingList ?: return
        val item = selectedList.items.firstOrNull { it.itemId == itemId } ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isShoppingBusy = true, errorMessage = null) }
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                val detail = repository.deleteShoppingListItemPriceAlert(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedList.listId,
                    itemId = itemId,
                )
                applyShoppingListDetail(detail)
                _uiState.update {
                    it.copy(statusMessage = trlf(it.settings.appLanguageCode, "Price alert removed for %s.", item.name))
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isShoppingBusy = false,
                        errorMessage = e.message ?: trlf(it.settings.appLanguageCode, "Failed to remove price alert."),
                    )
                }
            }
        }
    }

}
