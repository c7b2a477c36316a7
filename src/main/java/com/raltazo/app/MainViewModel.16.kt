package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Excerpt of MainViewModel. This file holds the join and accept flows for shared shopping lists,
// which trim input, update the UI state and run the repository calls in the view model scope.
//
// Members used here but declared in other parts of the class:
//   val uiState: StateFlow<SearchUiState>
//   suspend fun requireGoogleLinkedProfile(state: SearchUiState): ShoppingProfile?
//   private suspend fun loadShoppingLists(state: SearchUiState): List<ShoppingListSummary>
//   private suspend fun loadPendingShoppingListInvitesSafely(state: SearchUiState, fallback: List<IncomingShoppingListInvite>): List<IncomingShoppingListInvite>
//   private suspend fun applyShoppingListDetail(detail: ShoppingListDetail)
//   loadListOverviewMetadataSafely (by name only)
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var pendingInviteToken: String? = null
    private val repository = WalletRepository()

    // Assigned during construction.
    private var sessionId: String
    private val appVersion: String
    private val _uiState: MutableStateFlow<SearchUiState>

    /**
     * Trimmed input decides both the blank check and which form of join is sent. Blank input sets
     * an error and makes no repository call.
     */
    fun joinShoppingList(codeOrToken: String) {
        val trimmed = codeOrToken.trim()
        if (trimmed.isBlank()) {
            _uiState.update { it.copy(shoppingError = trlf(it.settings.appLanguageCode, "Invite code or token is required.")) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isShoppingLoading = true, shoppingError = null) }
            try {
                // Settings for every call below come from this one snapshot, taken after the
                // loading flag is set.
                val state = uiState.value
                val profile = requireGoogleLinkedProfile(state) ?: return@launch
                // Short values without a dot are join codes; anything else is an invite token.
                val detail = if (trimmed.contains(".") || trimmed.length > 12) {
                    repository.joinShoppingList(state.settings.baseUrl, state.settings.apiKey, sessionId, appVersion, inviteToken = trimmed)
                } else {
                    // For example "ABCD1234" (8 characters, no dot) goes as joinCode, while a
                    // 13-character value goes as inviteToken even without a dot.
                    repository.joinShoppingList(state.settings.baseUrl, state.settings.apiKey, sessionId, appVersion, joinCode = trimmed)
                }
                val lists = loadShoppingLists(state)
                // The profile id is passed as sessionId here, not the view model's sessionId used
                // for the repository calls.
                val (sharedMetadata, estimateMetadata) = loadListOverviewMetadataSafely(
                    state = state,
                    lists = lists,
                    sessionId = profile.profileId,
                    existingSharedWith = _uiState.value.sharedWithByListId,
                    existingEstimatedCost = _uiState.value.estimatedCostByListId
                )
                // The current invites are passed as the fallback for this refresh.
                val pendingInvites = loadPendingShoppingListInvitesSafely(state, _uiState.value.incomingPendingInvites)
                // The stored token is cleared only after the join and refreshes succeed; any
                // exception leaves it set.
                pendingInviteToken = null
                _uiState.update {
                    it.copy(
                        currentProfile = profile,
                        shoppingLists = lists,
                        sharedWithByListId = sharedMetadata,
                        estimatedCostByListId = estimateMetadata,
                        incomingPendingInvites = pendingInvites,
                        isShoppingLoading = false,
                        shoppingError = null,
                        activeShoppingList = detail,
                        message = trlf(it.settings.appLanguageCode, "Joined shared list.")
                    )
                }
            } catch (throwable: Exception) {
                // The server or exception message is shown as is; the localized text is used only
                // when the message is null.
                _uiState.update { it.copy(isShoppingLoading = false, shoppingError = throwable.message ?: trlf(it.settings.appLanguageCode, "Failed to join shared list.")) }
            }
        }
    }
    fun acceptPendingShoppingListInvite(inviteId: String) {
        val normalizedInviteId = inviteId.trim()
        // A blank id is ignored without setting an error, unlike joinShoppingList.
        if (normalizedInviteId.isBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isShoppingLoading = true, shoppingError = null) }
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                val detail = repository.acceptShoppingListInvite(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    inviteId = normalizedInviteId
                )
                applyShoppingListDetail(detail)
                // State is read again so the invite refresh sees what applyShoppingListDetail just
                // stored.
                val refreshedState = uiState.value
                val refreshedPendingInvites = loadPendingShoppingListInvitesSafely(refreshedState, refreshedState.incomingPendingInvites)
                _uiState.update {
                    it.copy(
                        incomingPendingInvites = refreshedPendingInvites,
                        message = trl(
                            it.settings.appLanguageCode,
                            en = "Invite accepted.",
                            sl = "Povabilo je sprejeto."
                        )
                    )
                }
            } catch (throwable: Exception) {
                _uiState.update { it.copy(isShoppingLoading = false, shoppingError = throwable.message ?: trlf(it.settings.appLanguageCode, "Failed to accept invite.")) }
            }
        }
    }
}
