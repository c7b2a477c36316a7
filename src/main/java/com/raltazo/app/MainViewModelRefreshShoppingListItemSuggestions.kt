/*
 * Loads shopping-item suggestions for a query and reports each step under the caller's request id.
 * A non-blank query waits 180 ms first, so a newer refresh can cancel this one during the wait.
 * Loading, success with the suggestions, or a finish on failure or cancellation go through the
 * tracker.
 */
package com.raltazo.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// Debounces non-blank queries, then loads suggestions for the linked profile and
// records the outcome for the given request in the suggestion search tracker.
internal suspend fun MainViewModel.refreshShoppingListItemSuggestions(
    normalizedQuery: String,
    requestId: Long
) {
    if (normalizedQuery.isNotBlank()) {
        delay(180)
    }
    try {
        val currentState = uiState.value
        // Without a Google link it returns before marking the request as loading.
        requireGoogleLinkedProfile(currentState) ?: return
        _uiState.update { state ->
            shoppingItemSuggestionSearchTracker.applyLoading(state, requestId)
        }
        val suggestions = repository.getShoppingListItemSuggestions(
            currentState.settings.baseUrl,
            currentState.settings.apiKey,
            sessionId,
            appVersion,
            normalizedQuery.ifBlank { null },
            if (normalizedQuery.isBlank()) 8 else 10
        )
        _uiState.update { state ->
            shoppingItemSuggestionSearchTracker.applySuccess(state, requestId, suggestions)
        }
    } catch (cancelled: CancellationException) {
        _uiState.update { state ->
            shoppingItemSuggestionSearchTracker.applyFinished(state, requestId)
        }
        // Rethrown after the tracker update so the cancellation still ends the job.
        throw cancelled
    } catch (e: Exception) {
        _uiState.update { state ->
            shoppingItemSuggestionSearchTracker.applyFinished(state, requestId)
        }
    }
}
