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
    private lateinit var appVersion: String
    private val _uiState = MutableStateFlow(SearchUiState())

    // Adds an offer as an item to the given shopping list and refreshes the list overview.
    // A possible duplicate in the list is reported as a pending action instead of being added.
    fun addOfferToShoppingList(
        listId: String,
        offer: OfferResult,
        itemName: String,
        quantity: String,
        unit: String,
        store: String,
    ) {
        val safeListId = listId.trim()
        // A blank id is rejected before the coroutine starts, so isSaving is never set.
        if (safeListId.isBlank()) {
            _uiState.update {
                it.copy(error = trlf(it.settings.appLanguageCode, "Choose a list first."))
            }
            return
        }
        // A blank name falls back to the offer title.
        val safeItemName = itemName.trim().ifBlank { offer.title.trim() }
        // This shadows the parameter, so both the duplicate check and the saved item get "pcs"
        // when no unit is given.
        val unit = unit.trim().ifBlank { "pcs" }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isSaving = true,
                    error = null,
                )
            }
            try {
                val state = uiState.value
                // With no profile returned, the coroutine stops before any request is made.
                val shoppingProfile = requireGoogleLinkedProfile(state) ?: return@launch
                // The list is read before anything is written, so the duplicate check sees the
                // items that are already there.
                val duplicateDetail = repository.getShoppingListDetail(
                    apiBase = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = safeListId,
                )
                val pendingDuplicate =
                    buildPendingDuplicateListAction(
                        detail = duplicateDetail,
                        listId = safeListId,
                        itemName = safeItemName,
                        quantity = quantity,
                        unit = unit,
                    )
                // On a duplicate nothing is added. Saving ends and the pending action is left in
                // the state for the user to resolve.
                if (pendingDuplicate != null) {
                    _uiState.update {
                        it.copy(
                            isSaving = false,
                            pendingDuplicateListAction = pendingDuplicate,
                        )
                    }
                    return@launch
                }
                // A blank quantity becomes null, and a decimal comma is accepted, so "1,5" is sent
                // as 1.5. Text that does not parse also gives a null qty rather than an error.
                val safeQuantity = quantity.trim().takeIf { it.isNotBlank() }
                val normalizedQty = safeQuantity?.replace(',', '.')?.toDoubleOrNull()
                val storeValue =
                    store.trim().ifBlank { viewModelSourceDisplayName(state, offer.source) }
                val price = offer.price
                val currency = offer.currency.trim().ifBlank { "EUR" }
                repository.addShoppingListItem(
                    apiBase = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = safeListId,
                    payload =
                        ShoppingListItemUpsertRequest(
                            name = safeItemName,
                            qty = normalizedQty,
                            unit = unit,
                            store = storeValue,
                            price = price,
                            currency = currency,
                            note = buildOfferListNote(),
                            url = offer.affiliateUrl ?: offer.url,
                        ),
                )

                val lists = loadShoppingLists(state)
                // The current invites and metadata are passed in along with the reloaded lists.
                val pendingInvites =
                    loadPendingShoppingListInvitesSafely(
                        state,
                        _uiState.value.incomingPendingInvites,
                    )
                val (sharedWithByListId, estimatedCostByListId) =
                    loadListOverviewMetadataSafely(
                        state = state,
                        lists = lists,
                        profileId = shoppingProfile.profileId,
                        sharedWithByListId = _uiState.value.sharedWithByListId,
                        estimatedCostByListId = _uiState.value.estimatedCostByListId,
                    )
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        shoppingLists = lists,
                        incomingPendingInvites = pendingInvites,
                        sharedWithByListId = sharedWithByListId,
                        estimatedCostByListId = estimatedCostByListId,
                        shoppingInfo = trlf(it.settings.appLanguageCode, "Added to list."),
                        error = null,
                    )
                }
            } catch (error: Exception) {
                // An exception with no message shows the localized fallback text.
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to add offer to list."),
                    )
                }
            }
        }
    }

}
