package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()

    private val _uiState = MutableStateFlow(SearchUiState())

    fun healthCheck() {
        viewModelScope.launch {
            try {
                val current = uiState.value
                val health = repository.health(current.settings.baseUrl)
                // A missing or null status shows as "unknown"; a non-String status throws and is
                // reported by the catch below as a failed health check.
                val status = health["status"] as String? ?: "unknown"
                _uiState.update { it.copy(statusMessage = "Health: $status") }
            } catch (ex: Exception) {
                _uiState.update { it.copy(statusMessage = "Health check failed: ${ex.message}") }
            }
        }
    }

    fun refreshShoppingLists() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingShoppingLists = true,
                    isRefreshingShoppingLists = true,
                    shoppingListsError = null,
                )
            }
            try {
                val current = uiState.value
                // A null profile ends the refresh here, before any list data is requested.
                val profile = requireGoogleLinkedProfile(current) ?: return@launch
                val lists = loadShoppingLists(current)
                // Fallbacks are read from the latest state at the time of each call.
                val priceAlerts = loadPriceAlertsSafely(current, _uiState.value.activePriceAlerts)
                val pendingInvites =
                    loadPendingShoppingListInvitesSafely(current, _uiState.value.incomingPendingInvites)
                val overviewMetadata = loadListOverviewMetadataSafely(
                    current,
                    lists,
                    profile.profileId,
                    _uiState.value.sharedWithByListId,
                    _uiState.value.estimatedCostByListId,
                )
                val favoriteItems = loadFavoriteShoppingItemsSafely(current, _uiState.value.favoriteShoppingItems)
                // Favorite names are trimmed and lowercased with Locale.US so matching doesn't
                // depend on the device locale, e.g. " Milk " becomes "milk". Names equal after
                // normalizing collapse into one entry.
                _uiState.update { it ->
                    it.copy(
                        isLoadingShoppingLists = false,
                        isRefreshingShoppingLists = false,
                        shoppingProfile = profile,
                        shoppingLists = lists,
                        sharedWithByListId = overviewMetadata.first,
                        estimatedCostByListId = overviewMetadata.second,
                        activePriceAlerts = priceAlerts,
                        incomingPendingInvites = pendingInvites,
                        favoriteItemNames = favoriteItems
                            .map { item -> item.normalizedName.trim().lowercase(Locale.US) }
                            .toSet(),
                        favoriteShoppingItems = favoriteItems,
                        shoppingListsError = null,
                    )
                }
                // Runs only after the new state is published; if it throws, the catch reports its
                // error as a shopping-list error.
                consumePendingInviteToken()
            } catch (ex: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        isRefreshingShoppingLists = false,
                        shoppingListsError = ex.message ?: "Failed to load shopping lists."
                    )
                }
            }
        }
    }

}
