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
     * One random id per ViewModel instance, sent with every repository call.
     */
    private var sessionId: String = UUID.randomUUID().toString()
    private val appVersion = BuildConfig.VERSION_NAME
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    fun declinePendingShoppingListInvite(inviteId: String) {
        // The trimmed id is used both for the blank check and for the request.
        val normalizedInviteId = inviteId.trim()
        if (normalizedInviteId.isBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isShoppingLoading = true, shoppingError = null) }
            try {
                val startState = uiState.value
                requireGoogleLinkedProfile(startState) ?: return@launch
                repository.declineShoppingListInvite(
                    baseUrl = startState.settings.baseUrl,
                    apiKey = startState.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    inviteId = normalizedInviteId,
                )
                // The invites already on screen are passed as the fallback, so a failed reload
                // after a successful decline does not clear the list.
                val pendingInvites = loadPendingShoppingListInvitesSafely(
                    state = startState,
                    fallback = _uiState.value.incomingPendingInvites,
                )
                _uiState.update { current ->
                    current.copy(
                        incomingPendingInvites = pendingInvites,
                        isShoppingLoading = false,
                        shoppingError = null,
                        snackbarMessage = trl(current.settings.appLanguageCode, "Invite rejected.", "Povabilo je zavrnjeno."),
                    )
                }
            } catch (exception: Exception) {
                _uiState.update {
                    it.copy(
                        isShoppingLoading = false,
                        shoppingError = exception.message ?: trlf(it.settings.appLanguageCode, "Failed to reject invite."),
                    )
                }
            }
        }
    }

    fun confirmPendingDuplicateListAction() {
        // The action is read before launching; with nothing pending, state is left untouched.
        val duplicateAction = uiState.value.pendingDuplicateListAction ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isShoppingLoading = true, shoppingError = null, isDuplicateListActionInProgress = true) }
            try {
                val startState = uiState.value
                requireGoogleLinkedProfile(startState) ?: return@launch
                // The detail is fetched fresh, so the merge adds to the server's current quantity
                // rather than a cached one.
                val currentDetail = repository.getShoppingListDetail(
                    baseUrl = startState.settings.baseUrl,
                    apiKey = startState.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = duplicateAction.listId,
                )
                // If the item is gone from the fetched list, the error is caught below, shown as
                // shoppingError, and the pending action is cleared.
                val existingItem = currentDetail.items.firstOrNull { it.itemId == duplicateAction.existingItemId }
                    ?: error(trlf(startState.settings.appLanguageCode, "Could not find the existing list item."))
                // A missing quantity counts as zero: 2.0 existing plus 3.0 to add sends 5.0, and
                // null plus 1.0 sends 1.0.
                val mergedQuantity = (existingItem.quantity ?: 0.0) + duplicateAction.quantityToAdd
                // Every field except quantity and unit is copied from the existing item, so the
                // update does not overwrite them.
                val updatedRequest = ShoppingListItemUpsertRequest(
                    name = existingItem.name,
                    quantity = mergedQuantity,
                    // Keep the existing item's unit unless it is blank.
                    unit = existingItem.unit?.trim()?.ifBlank { null } ?: duplicateAction.unit,
                    store = existingItem.store,
                    price = existingItem.price,
                    currency = existingItem.currency,
                    note = existingItem.note,
                    offerUrl = existingItem.offerUrl,
                )
                val updatedDetail = repository.updateShoppingListItem(
                    baseUrl = startState.settings.baseUrl,
                    apiKey = startState.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = duplicateAction.listId,
                    itemId = duplicateAction.existingItemId,
                    request = updatedRequest,
                )
                applyShoppingListDetail(updatedDetail)
                _uiState.update { it.copy(snackbarMessage = trl(it.settings.appLanguageCode, "Item count increased.", "Količina izdelka je povečana."), pendingDuplicateListAction = null) }
            } catch (exception: Exception) {
                // The pending action is cleared on failure too, so the same merge is not offered
                // again automatically.
                _uiState.update {
                    it.copy(
                        isShoppingLoading = false,
                        shoppingError = exception.message ?: trlf(it.settings.appLanguageCode, "Failed to increase item count."),
                        pendingDuplicateListAction = null,
                        isDuplicateListActionInProgress = false,
                    )
                }
            }
        }
    }

    fun dismissPendingDuplicateListAction() {
        _uiState.update { it.copy(pendingDuplicateListAction = null) }
    }
}
