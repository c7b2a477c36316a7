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
    private var pendingClearedItemsUndo: ClearedShoppingItemsUndo? = null

    private var sessionId: String? = null
    /**
     * Falls back to "dev" if reading the version name throws.
     */
    private val appVersion: String = runCatching { BuildConfig.VERSION_NAME }.getOrElse { "dev" }

    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState
    fun deleteShoppingListItem(itemId: String) {
        val current = uiState.value
        val selectedList = current.selectedShoppingList ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                // Re-read after the loading update so the current settings supply the URL and key.
                val latest = uiState.value
                requireGoogleLinkedProfile(latest) ?: return@launch
                repository.deleteShoppingListItem(
                    baseUrl = latest.settings.baseUrl,
                    apiKey = latest.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedList.listId,
                    itemId = itemId,
                )
                // Reload the list after the delete instead of editing it locally, so the UI shows
                // the server's state.
                val detail = repository.getShoppingListDetail(
                    baseUrl = latest.settings.baseUrl,
                    apiKey = latest.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedList.listId,
                )
                applyShoppingListDetail(detail)
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(errorMessage = error.message ?: trlf(it.settings.appLanguageCode, "Failed to delete item."), isLoading = false)
                }
            }
        }
    }

    fun clearBoughtShoppingListItems() {
        val current = uiState.value
        // The list is captured at call time, so the deletes target this list even if the selection
        // changes meanwhile.
        val selectedList = current.selectedShoppingList ?: return
        // Snapshot of checked items taken before launching, so later toggles don't change what
        // gets deleted or what undo restores.
        val itemsToDelete = selectedList.items.filter { it.checked }
        if (itemsToDelete.isEmpty()) {
            _uiState.update { it.copy(statusMessage = trlf(it.settings.appLanguageCode, "No bought items to clear.")) }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                val latest = uiState.value
                requireGoogleLinkedProfile(latest) ?: return@launch
                // Deletes run one at a time. If one fails, the earlier ones stay deleted, no undo
                // is recorded and the error path runs.
                itemsToDelete.forEach { item ->
                    repository.deleteShoppingListItem(
                        baseUrl = latest.settings.baseUrl,
                        apiKey = latest.settings.apiKey,
                        sessionId = sessionId,
                        appVersion = appVersion,
                        listId = selectedList.listId,
                        itemId = item.itemId,
                    )
                }
                // Recorded only after every delete succeeded. It replaces any earlier pending
                // undo.
                pendingClearedItemsUndo = ClearedShoppingItemsUndo(
                    listId = selectedList.listId,
                    items = itemsToDelete,
                )
                val detail = repository.getShoppingListDetail(
                    baseUrl = latest.settings.baseUrl,
                    apiKey = latest.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedList.listId,
                )
                applyShoppingListDetail(detail)
                _uiState.update {
                    it.copy(
                        statusMessage = trlf(
                            it.settings.appLanguageCode,
                            if (itemsToDelete.size == 1) "Cleared %d bought item." else "Cleared %d bought items.",
                            itemsToDelete.size,
                        ),
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(errorMessage = error.message ?: trlf(it.settings.appLanguageCode, "Failed to clear bought items."), isLoading = false)
                }
            }
        }
    }
}
