package com.raltazo.app

/**
 * Numbers suggestion searches so that only the latest one writes to the state: a result or end of
 * an older, superseded request leaves the state as it is. Used from the view model's main thread.
 */
class ShoppingListItemSuggestionSearchTracker {
    private var latestRequestId = 0L

    /** Starts a new request; every earlier id becomes stale. */
    fun beginRequest(): Long {
        latestRequestId += 1
        return latestRequestId
    }

    fun applyLoading(state: SearchUiState, requestId: Long): SearchUiState {
        if (requestId != latestRequestId) return state
        return state.copy(isLoadingShoppingListItemSuggestions = true)
    }

    fun applySuccess(
        state: SearchUiState,
        requestId: Long,
        suggestions: List<ShoppingListItemSuggestion>,
    ): SearchUiState {
        if (requestId != latestRequestId) return state
        return state.copy(
            shoppingListItemSuggestions = suggestions,
            isLoadingShoppingListItemSuggestions = false,
        )
    }

    /** Ends a failed or cancelled request; the earlier suggestions stay. */
    fun applyFinished(state: SearchUiState, requestId: Long): SearchUiState {
        if (requestId != latestRequestId) return state
        return state.copy(isLoadingShoppingListItemSuggestions = false)
    }
}
