package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = WalletRepository()
    private var sessionId = "android-" + UUID.randomUUID().toString()
    private val appVersion: String = BuildConfig.VERSION_NAME

    private val _uiState = MutableStateFlow(SearchUiState())

    fun createShoppingListAndAddOffer(
        name: String,
        offer: OfferResult,
        itemName: String,
        quantity: String,
        unit: String,
        store: String
    ) {
        val normalizedName = name.trim()
        // A blank item name falls back to the offer title, so the added item always gets a name.
        val normalizedItemName = itemName.trim().ifBlank { offer.title.trim() }
        val normalizedUnit = unit.trim().ifBlank { "pcs" }
        // Checked before launching, so a blank list name sets the error without touching the busy
        // flag or making any request.
        if (normalizedName.isBlank()) {
            _uiState.update { current ->
                current.copy(shoppingError = current.settings.appLanguageCode.trlf("List name is required."))
            }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(shoppingBusy = true, shoppingError = null) }
            try {
                // Settings are read once from this snapshot, so every call below uses the same
                // base URL and API key.
                val state = uiState.value
                val profile = requireGoogleLinkedProfile(state) ?: return@launch
                val list = repository.createShoppingList(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    name = normalizedName
                )
                val sourceStore = store.trim().ifBlank { state.viewModelSourceDisplayName(offer.source) }
                // Quantity accepts a decimal comma: " 1,5 " becomes 1.5, and blank or unparseable
                // text sends null. The affiliate URL wins over the plain one when present.
                repository.addShoppingListItem(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = list.listId,
                    request = ShoppingListItemUpsertRequest(
                        name = normalizedItemName,
                        quantity = quantity.trim().takeIf { it.isNotBlank() }?.replace(',', '.')?.toDoubleOrNull(),
                        unit = normalizedUnit,
                        store = sourceStore,
                        currentPrice = offer.price,
                        currency = offer.currency.trim().ifBlank { "EUR" },
                        note = buildOfferListNote(),
                        url = offer.affiliateUrl ?: offer.url
                    )
                )
                // Fetched after the add, so the detail shown includes the new item.
                val detail = repository.getShoppingListDetail(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = list.listId
                )
                val lists = loadShoppingLists(state)
                // The current invites and overview maps are passed in as fallbacks for these
                // refreshes.
                val invites = loadPendingShoppingListInvitesSafely(state, _uiState.value.incomingPendingInvites)
                val (sharedWithByListId, estimatedCostByListId) = loadListOverviewMetadataSafely(
                    state = state,
                    lists = lists,
                    currentProfileId = profile.profileId,
                    fallbackSharedWithByListId = _uiState.value.sharedWithByListId,
                    fallbackEstimatedCostByListId = _uiState.value.estimatedCostByListId
                )
                _uiState.update { current ->
                    current.copy(
                        shoppingBusy = false,
                        shoppingLists = lists,
                        sharedWithByListId = sharedWithByListId,
                        estimatedCostByListId = estimatedCostByListId,
                        incomingPendingInvites = invites,
                        shoppingError = null,
                        shoppingMessage = current.settings.appLanguageCode.trlf("Created list and added item."),
                        activeShoppingListDetail = detail
                    )
                }
            } catch (e: Exception) {
                // A failure after createShoppingList leaves that list in place, because nothing
                // here removes it.
                _uiState.update { current ->
                    current.copy(
                        shoppingBusy = false,
                        shoppingError = e.message ?: current.settings.appLanguageCode.trlf("Failed to create list and add item.")
                    )
                }
            }
        }
    }
}
