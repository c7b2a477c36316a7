package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = WalletRepository()
    internal var sessionId: String? = null
    /**
     * A missing versionName or a failed package lookup both yield "".
     */
    internal val appVersion: String = runCatching {
        application.packageManager
            .getPackageInfo(application.packageName, 0)
            .versionName
            .orEmpty()
    }.getOrDefault("")
    private val _uiState = MutableStateFlow(SearchUiState())
    private var pendingClearedItemsUndo: ClearedShoppingItemsUndo? = null

    fun undoClearBoughtShoppingListItems() {
        val undoState = pendingClearedItemsUndo ?: return
        viewModelScope.launch {
            _uiState.update { current ->
                current.copy(
                    isLoading = true,
                    errorMessage = null
                )
            }
            try {
                // Read after the loading update, so it holds the settings current at launch.
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                // Items are re-added one at a time, in list order. A blank or missing unit becomes
                // "pcs", and a blank store or note is sent as null.
                undoState.items.forEach { item ->
                    repository.addShoppingListItem(
                        baseUrl = state.settings.baseUrl,
                        apiKey = state.settings.apiKey,
                        sessionId = sessionId,
                        appVersion = appVersion,
                        listId = undoState.listId,
                        request = ShoppingListItemUpsertRequest(
                            name = item.name,
                            quantity = item.quantity,
                            unit = item.unit?.takeIf { it.isNotBlank() } ?: "pcs",
                            store = item.store?.trim()?.takeIf { it.isNotBlank() },
                            price = item.price,
                            currency = if (item.price != null) {
                                // Currency is sent only with a price. It is trimmed and
                                // upper-cased with Locale.US so device locale rules can't change
                                // the code, e.g. " eur" becomes "EUR". A blank or missing currency
                                // falls back to "EUR".
                                item.currency?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotBlank() } ?: "EUR"
                            } else {
                                null
                            },
                            note = item.note?.trim()?.takeIf { it.isNotBlank() },
                            offerUrl = item.offerUrl
                        )
                    )
                }
                // The undo is dropped only after every item was re-added. If any add throws, it
                // stays pending, so a later call sends every item in it again.
                pendingClearedItemsUndo = null
                val detail = repository.getShoppingListDetail(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = undoState.listId
                )
                applyShoppingListDetail(detail)
                // The count picks the form, e.g. 1 gives "Restored 1 item." and 3 gives "Restored
                // 3 items."
                _uiState.update { current ->
                    current.copy(
                        statusMessage = current.settings.appLanguageCode.trlf(
                            if (undoState.items.size == 1) "Restored %d item." else "Restored %d items.",
                            undoState.items.size
                        )
                    )
                }
            } catch (e: Exception) {
                _uiState.update { current ->
                    current.copy(
                        isLoading = false,
                        errorMessage = e.message ?: current.settings.appLanguageCode.trlf("Failed to restore cleared items.")
                    )
                }
            }
        }
    }

    fun deleteShoppingList(listId: String) {
        // A blank id, after trimming, is rejected before any network call or busy flag.
        val normalizedListId = listId.trim()
        if (normalizedListId.isBlank()) {
            _uiState.update { it.copy(errorMessage = it.settings.appLanguageCode.trlf("Choose a list first.")) }
            return
        }
        viewModelScope.launch {
            _uiState.update { current ->
                current.copy(
                    isShoppingBusy = true,
                    errorMessage = null
                )
            }
            try {
                val state = uiState.value
                val profile = requireGoogleLinkedProfile(state) ?: return@launch
                // Deleting a list archives it on the server.
                repository.updateShoppingList(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = normalizedListId,
                    archived = true
                )
                // The lists are reloaded after archiving so the overview reflects the server
                // without the archived list.
                val refreshedLists = loadShoppingLists(state)
                val (sharedWithByListId, estimatedCostByListId) = loadListOverviewMetadataSafely(
                    state = state,
                    lists = refreshedLists,
                    currentProfileId = profile.profileId,
                    knownSharedWithByListId = _uiState.value.sharedWithByListId,
                    knownEstimatedCostByListId = _uiState.value.estimatedCostByListId
                )
                _uiState.update { current ->
                    current.copy(
                        shoppingProfile = profile,
                        isShoppingBusy = false,
                        statusMessage = current.settings.appLanguageCode.trlf("List deleted."),
                        errorMessage = null,
                        shoppingLists = refreshedLists,
                        sharedWithByListId = sharedWithByListId,
                        estimatedCostByListId = estimatedCostByListId,
                        selectedShoppingList = current.selectedShoppingList
                            ?.takeIf { it.listId != normalizedListId }
                    )
                }
            } catch (e: Exception) {
                _uiState.update { current ->
                    current.copy(
                        isShoppingBusy = false,
                        errorMessage = e.message ?: current.settings.appLanguageCode.trlf("Failed to delete list.")
                    )
                }
            }
        }
    }

}
