package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = WalletRepository()
    private var sessionId: String? = null
    private val appVersion: String = BuildConfig.VERSION_NAME
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState
    /**
     * Keyed by trimmed item id, with at most one job per item.
     */
    private val shoppingItemEnrichmentJobs = mutableMapOf<String, Job>()

    fun markAppNotificationDelivered(notificationId: String) {
        // A blank or whitespace-only id returns before any coroutine starts. The trimmed id is
        // used both for the server call and for the local removal.
        val normalizedNotificationId = notificationId.trim().ifBlank { return }
        viewModelScope.launch {
            // A failed call leaves the notification pending.
            try {
                val state = uiState.value
                repository.markAppNotificationDelivered(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    accessToken = sessionId,
                    clientVersion = appVersion,
                    notificationId = normalizedNotificationId,
                )

                // The item is removed only after the repository call returns. update works on the
                // latest state, not the earlier snapshot, so changes made meanwhile are kept.
                _uiState.update {
                    it.copy(
                        pendingAppNotifications = removePendingAppNotification(
                            notifications = it.pendingAppNotifications,
                            notificationId = normalizedNotificationId,
                        ),
                    )
                }
            } catch (e: Exception) {
            }
        }
    }

    fun markAppNotificationRead(notificationId: String) {
        val normalizedNotificationId = notificationId.trim().ifBlank { return }
        viewModelScope.launch {
            // A failed call leaves the notification pending.
            try {
                val state = uiState.value
                repository.markAppNotificationRead(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    accessToken = sessionId,
                    clientVersion = appVersion,
                    notificationId = normalizedNotificationId,
                )

                _uiState.update {
                    it.copy(
                        pendingAppNotifications = removePendingAppNotification(
                            notifications = it.pendingAppNotifications,
                            notificationId = normalizedNotificationId,
                        ),
                    )
                }
            } catch (e: Exception) {
            }
        }
    }

    fun applyShoppingItemEnrichment(
        itemId: String,
        candidateIndex: Int = 0,
        replaceName: Boolean = true,
    ) {
        val normalizedItemId = itemId.trim()
        if (normalizedItemId.isBlank()) {
            return
        }

        viewModelScope.launch {
            val state = uiState.value
            // The suggestion, the candidate and the selected list are all looked up by the trimmed
            // id. If any is missing, or candidateIndex is out of range (negative included), the
            // coroutine ends silently and state is left unchanged.
            val suggestion = state.shoppingItemEnrichmentSuggestions.firstOrNull { it.itemId == normalizedItemId }
                ?: return@launch
            val candidate = suggestion.candidates.getOrNull(candidateIndex) ?: return@launch
            val selectedList = state.selectedShoppingList ?: return@launch
            val remoteItem = selectedList.items.firstOrNull { it.itemId == normalizedItemId }
            // The item is no longer in the selected list, so its suggestion and any tracked job
            // are dropped instead of sending an update.
            if (remoteItem == null) {
                dismissShoppingItemEnrichment(normalizedItemId)
                return@launch
            }

            _uiState.update {
                it.copy(
                    shoppingActionInProgress = true,
                    errorMessage = null,
                )
            }

            try {
                // A null result ends the attempt before any update request is sent.
                requireGoogleLinkedProfile(state) ?: return@launch
                val detail = repository.updateShoppingListItem(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    accessToken = sessionId,
                    clientVersion = appVersion,
                    listId = selectedList.listId,
                    itemId = remoteItem.itemId,
                    request = enrichmentUpsertRequest(
                        item = remoteItem,
                        suggestion = candidate,
                        replaceName = replaceName,
                    ),
                )
                // The server's returned list is applied first, and then only this item's
                // suggestion is removed.
                applyShoppingListDetail(detail)
                _uiState.update {
                    it.copy(
                        shoppingItemEnrichmentSuggestions = it.shoppingItemEnrichmentSuggestions.filterNot { entry -> entry.itemId == normalizedItemId },
                        shoppingFeedback = if (replaceName) {
                            // remoteItem comes from before the update, so the message names the
                            // item as it was, even when its name is being replaced.
                            trlf(it.settings.appLanguageCode, "Updated %s and replaced its name.", remoteItem.name)
                        } else {
                            trlf(it.settings.appLanguageCode, "Updated %s with a matched offer.", remoteItem.name)
                        },
                    )
                }
            } catch (throwable: Exception) {
                _uiState.update {
                    it.copy(
                        shoppingActionInProgress = false,
                        errorMessage = throwable.message ?: trlf(it.settings.appLanguageCode, "Failed to apply matched offer."),
                    )
                }
            }
        }
    }

    fun dismissShoppingItemEnrichment(itemId: String) {
        val normalizedItemId = itemId.trim()
        if (normalizedItemId.isBlank()) {
            return
        }

        // remove returns null when no job is tracked for this item, so nothing is cancelled then.
        shoppingItemEnrichmentJobs.remove(normalizedItemId)?.cancel()

        _uiState.update { state ->
            state.copy(
                shoppingItemEnrichmentSuggestions = state.shoppingItemEnrichmentSuggestions.filterNot {
                    it.itemId == normalizedItemId
                },
                refreshingShoppingItemIds = state.refreshingShoppingItemIds - normalizedItemId,
            )
        }
    }

    fun refreshShoppingItemEnrichment(itemId: String) {
        val currentState = uiState.value
        val selectedList = currentState.selectedShoppingList ?: return
        val normalizedItemId = itemId.trim()
        if (normalizedItemId.isBlank()) {
            return
        }

        val item = selectedList.items.firstOrNull { it.itemId == normalizedItemId } ?: return

        // The id stays marked as refreshing until dismissShoppingItemEnrichment clears it.
        _uiState.update { state ->
            state.copy(
                refreshingShoppingItemIds = state.refreshingShoppingItemIds + normalizedItemId,
                shoppingFeedback = trlf(state.settings.appLanguageCode, "Refreshing matches for %s.", item.name),
            )
        }

        maybeEnrichShoppingListItem(item, forceRefresh = true)
    }
}
