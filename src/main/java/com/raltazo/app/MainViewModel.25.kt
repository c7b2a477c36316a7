package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var pendingInviteJoinJob: Job? = null
    private var pendingInviteToken: String? = null
    private val repository = WalletRepository()
    private var sessionId: String
    private val appVersion: String
    private val _uiState: MutableStateFlow<SearchUiState>
    private val listsLoginRequiredMessage: String

    private fun consumePendingInviteToken() {
        val inviteToken = pendingInviteToken ?: return
        // Only one join runs at a time. A call made while a join is active returns at once and
        // does not queue a second join.
        if (pendingInviteJoinJob?.isActive == true) return
        pendingInviteJoinJob = viewModelScope.launch {
            _uiState.update { it.copy(errorMessage = null, loading = true) }
            try {
                val state = uiState.value
                // Null means the list state was already reset and the login error was already
                // shown, so this path has nothing more to update.
                val profile = requireGoogleLinkedProfile(state) ?: return@launch
                val list = repository.joinShoppingList(
                    state.settings.baseUrl,
                    state.settings.apiKey,
                    sessionId,
                    appVersion,
                    inviteToken = inviteToken
                )
                val lists = loadShoppingLists(state)
                val (loadedSharedWithByListId, loadedEstimatedCostByListId) = loadListOverviewMetadataSafely(
                    state,
                    lists,
                    profile.profileId,
                    _uiState.value.sharedWithByListId,
                    _uiState.value.estimatedCostByListId
                )
                val loadedFavorites = loadFavoriteShoppingItemsSafely(state, _uiState.value.favoriteShoppingItems)
                val loadedPendingInvites = loadPendingShoppingListInvitesSafely(state, _uiState.value.incomingPendingInvites)
                // The token is cleared only after the join and every reload succeed. A failure or
                // a missing Google link leaves it pending, so a later call retries the same
                // invite.
                pendingInviteToken = null
                // Favorite names are trimmed and lowercased with Locale.US, so the lookup set does
                // not depend on the device locale.
                _uiState.update {
                    it.copy(
                        shoppingProfile = profile,
                        shoppingLists = lists,
                        sharedWithByListId = loadedSharedWithByListId,
                        estimatedCostByListId = loadedEstimatedCostByListId,
                        incomingPendingInvites = loadedPendingInvites,
                        loading = false,
                        errorMessage = null,
                        infoMessage = trlf(it.settings.appLanguageCode, "Joined shared list."),
                        shoppingListDetail = list,
                        favoriteShoppingItemNames = loadedFavorites.mapTo(LinkedHashSet()) { favorite ->
                            favorite.normalizedName.trim().lowercase(Locale.US)
                        },
                        favoriteShoppingItems = loadedFavorites
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        loading = false,
                        errorMessage = e.message ?: trlf(it.settings.appLanguageCode, "Failed to join shared list.")
                    )
                }
            } finally {
                // This runs on success, failure and cancellation alike, so a finished or cancelled
                // join never blocks the next call.
                pendingInviteJoinJob = null
            }
        }
    }

    private suspend fun ensureShoppingProfile(state: SearchUiState): ShoppingProfile {
        val shoppingProfile = state.shoppingProfile
        if (shoppingProfile != null) {
            return shoppingProfile
        }
        val profile = repository.bootstrapProfile(
            state.settings.baseUrl, state.settings.apiKey, sessionId, appVersion
        )
        // Caching the bootstrapped profile lets later calls return early without another bootstrap
        // request.
        _uiState.update { it.copy(shoppingProfile = profile) }
        return profile
    }

    private fun hasGoogleLinkedProvider(profile: ShoppingProfile): Boolean {
        // The provider match ignores case, so "GOOGLE" and "google" both count as linked.
        return profile.linkedProviders.any {
            it.equals(AuthProvider.GOOGLE.apiValue, ignoreCase = true)
        }
    }

    // Lists need a Google-linked profile; otherwise list state is cleared and null is returned.
    private suspend fun requireGoogleLinkedProfile(state: SearchUiState): ShoppingProfile? {
        val profile = ensureShoppingProfile(state)
        if (hasGoogleLinkedProvider(profile)) {
            return profile
        }
        _uiState.update {
            it.copy(
                shoppingProfile = profile,
                shoppingLists = emptyList(),
                sharedWithByListId = emptyMap(),
                estimatedCostByListId = emptyMap(),
                loading = false,
                shoppingListsRefreshing = false,
                shoppingListItems = emptyList(),
                errorMessage = listsLoginRequiredMessage,
                shoppingListDetail = null,
                shoppingListDetailLoading = false,
                shoppingListMembers = emptyList(),
                expandedListIds = emptySet(),
                favoriteShoppingItemsLoading = false,
                favoriteShoppingItemNames = emptySet(),
                favoriteShoppingItems = emptyList()
            )
        }
        return null
    }
}
