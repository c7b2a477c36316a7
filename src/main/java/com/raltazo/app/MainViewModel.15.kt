package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This part handles creating, deleting and queueing shopping list invites,
// and updates the UI state as each step runs.
// Members used here but declared elsewhere in the class:
//   val uiState: StateFlow<SearchUiState>
//   private fun consumePendingInviteToken()
//   suspend fun requireGoogleLinkedProfile(state: SearchUiState): ShoppingProfile?
//   private fun buildSharedWithLabels(detail: ShoppingListDetail, currentProfileId: String?): List<String>
//   private fun buildEstimatedCostLabel(detail: ShoppingListDetail): String?
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(SearchUiState())
    private val appVersion = readAppVersionName(application)
    private val repository = WalletRepository()
    private var sessionId: String? = null
    private var pendingInviteToken: String? = null

    fun createShoppingListInvite(listId: String) {
        val selectedListId = listId.trim()
        // A blank id returns silently here, while deleteShoppingListInvite reports an error for
        // blank input.
        if (selectedListId.isBlank()) {
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBusy = true,
                    error = null
                )
            }
            try {
                // The settings and session are read after the busy flag is set, so the request
                // uses the values current at launch.
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                val invite = repository.createShoppingListInvite(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedListId
                )
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        error = null,
                        shoppingInviteToken = invite,
                        shoppingShareMessage = trlf(it.settings.appLanguageCode, "Invite ready to share.")
                    )
                }
            } catch (error: Exception) {
                // An exception without a message falls back to the localized text, and the busy
                // flag is cleared.
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to create invite.")
                    )
                }
            }
        }
    }

    fun deleteShoppingListInvite(listId: String, inviteId: String) {
        val selectedListId = listId.trim()
        val selectedInviteId = inviteId.trim()
        // Both ids must be non-blank after trimming. Otherwise an error is shown and no request is
        // made.
        if (selectedListId.isBlank() || selectedInviteId.isBlank()) {
            _uiState.update {
                it.copy(error = trlf(it.settings.appLanguageCode, "Choose an invite first."))
            }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(isBusy = true, error = null)
            }
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                val detail = repository.deleteShoppingListInvite(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedListId,
                    inviteId = selectedInviteId
                )
                val sharedWithLabels = buildSharedWithLabels(
                    detail = detail,
                    currentProfileId = state.shoppingProfile?.profileId
                )
                val costLabel = buildEstimatedCostLabel(detail)
                // This lambda reads the current state (`it`), not the `state` snapshot, so changes
                // made while the request ran are kept.
                _uiState.update {
                    // A null or blank cost label removes the list's entry rather than storing an
                    // empty label.
                    val estimatedCostByListId = if (costLabel.isNullOrBlank()) {
                        it.estimatedCostByListId - selectedListId
                    } else {
                        it.estimatedCostByListId + (selectedListId to costLabel)
                    }
                    // The returned detail replaces selectedShoppingList only if that list is still
                    // selected, so a list the user switched to while the request ran is kept.
                    it.copy(
                        isBusy = false,
                        sharedWithByListId = it.sharedWithByListId + (selectedListId to sharedWithLabels),
                        estimatedCostByListId = estimatedCostByListId,
                        selectedShoppingList = if (it.selectedShoppingList?.listId == selectedListId) detail else it.selectedShoppingList,
                        error = null,
                        shoppingShareMessage = trlf(it.settings.appLanguageCode, "Invite removed.")
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to remove invite.")
                    )
                }
            }
        }
    }

    fun queueInviteToken(token: String) {
        val normalizedToken = token.trim()
        if (normalizedToken.isBlank()) {
            return
        }
        // A newer token replaces any earlier one still pending.
        pendingInviteToken = normalizedToken
        _uiState.update {
            it.copy(
                shoppingShareMessage = trlf(
                    it.settings.appLanguageCode,
                    "Invite link opened. Sign in with Google to accept the shared list."
                )
            )
        }
        consumePendingInviteToken()
    }
}
