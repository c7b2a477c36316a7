package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

	    private val repository = WalletRepository()
	    private var sessionId: String? = null
	    private val appVersion = BuildConfig.VERSION_NAME
	    private val _uiState = MutableStateFlow(SearchUiState())

	    fun updateShoppingList(listId: String, name: String, color: String? = null) {
	        val trimmedListId = listId.trim()
	        val trimmedName = name.trim()
	        // Both inputs are trimmed before the checks, so whitespace-only values count as blank
	        // and no request starts.
	        if (trimmedListId.isBlank()) {
	            _uiState.update {
	                it.copy(shoppingListsError = trlf(it.settings.appLanguageCode, "Choose a list first."))
	            }
	            return
	        }
	        if (trimmedName.isBlank()) {
	            _uiState.update {
	                it.copy(shoppingListsError = trlf(it.settings.appLanguageCode, "List name is required."))
	            }
	            return
	        }

	        viewModelScope.launch {
	            // Clears any earlier error and marks the list busy before the network call starts.
	            _uiState.update {
	                it.copy(
	                    isSavingShoppingList = true,
	                    shoppingListsError = null,
	                    isShoppingListBusy = true
	                )
	            }

	            try {
	                val snapshot = uiState.value
	                // With no linked profile this leaves the coroutine without touching the state
	                // again, so nothing below runs.
	                val currentUser = requireGoogleLinkedProfile(snapshot) ?: return@launch
	                // A blank or whitespace-only color is sent as a null icon, not an empty
	                // string.
	                val updatedList = repository.updateShoppingList(
	                    baseUrl = snapshot.settings.baseUrl,
	                    token = snapshot.settings.apiKey,
	                    sessionId = sessionId,
	                    clientVersion = appVersion,
	                    listId = trimmedListId,
	                    listName = trimmedName,
	                    listIcon = color?.trim()?.ifBlank { null }
	                )
	                // The lists are fetched again after the update instead of patched locally.
	                val lists = loadShoppingLists(snapshot)
	                val (sharedWithByListId, estimatedCostByListId) = loadListOverviewMetadataSafely(
	                    snapshot = snapshot,
	                    lists = lists,
	                    user = currentUser.profileId,
	                    previousSharedWithByListId = _uiState.value.sharedWithByListId,
	                    previousEstimatedCostByListId = _uiState.value.estimatedCostByListId
	                )
	                _uiState.update {
	                    it.copy(
	                        shoppingProfile = currentUser,
	                        isSavingShoppingList = false,
	                        shoppingLists = lists,
	                        sharedWithByListId = sharedWithByListId,
	                        estimatedCostByListId = estimatedCostByListId,
	                        shoppingListsError = null,
	                        selectedShoppingList = if (it.selectedShoppingList?.listId == trimmedListId) {
	                            // The open list is swapped for the server's copy only when it is
	                            // the one just edited.
	                            updatedList
	                        } else {
	                            it.selectedShoppingList
	                        },
	                        shoppingListsMessage = trlf(it.settings.appLanguageCode, "List updated."),
	                        isShoppingListBusy = false
	                    )
	                }
	            } catch (exception: Exception) {
	                // The exception's own message is shown as is; the translated text is used only
	                // when it has none.
	                _uiState.update {
	                    it.copy(
	                        isSavingShoppingList = false,
	                        shoppingListsError = exception.message
	                            ?: trlf(it.settings.appLanguageCode, "Failed to update list."),
	                        isShoppingListBusy = false
	                    )
	                }
	            }
	        }
	    }

}
