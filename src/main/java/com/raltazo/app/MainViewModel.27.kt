package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Loads shopping list overview data, favorite items, shared-with and cost labels,
// and refreshes the shopping item suggestions.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()

    /**
     * Must be set before any load runs, or access throws.
     */
    private lateinit var sessionId: String
    private lateinit var appVersion: String

    private var shoppingItemSuggestionJob: Job? = null

    private val shoppingItemSuggestionSearchTracker = ShoppingListItemSuggestionSearchTracker()

    private suspend fun loadListOverviewMetadata(
        state: SearchUiState,
        lists: List<ShoppingListSummary>,
        currentProfileId: String
    ): Pair<Map<String, List<String>>, Map<String, String>> {
        if (lists.isEmpty()) return Pair(emptyMap(), emptyMap())

        val sharedWith = linkedMapOf<String, List<String>>()
        val costs = linkedMapOf<String, String>()

        for (list in lists) {
            // A failed detail fetch only skips that list, so it gets no shared-with or cost entry
            // and the other lists still load.
            val detail = runCatching {
                repository.getShoppingListDetail(
                    apiBase = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = list.listId
                )
            }.getOrNull() ?: continue

            sharedWith[list.listId] = detail.buildSharedWithLabels(currentProfileId)
            detail.buildEstimatedCostLabel()?.let { estimated ->
                costs[list.listId] = estimated
            }
        }

        return Pair(sharedWith, costs)
    }

    private suspend fun loadFavoriteShoppingItems(
        state: SearchUiState
    ): List<ShoppingListFavoriteItem> {
        return repository.getShoppingListItemFavorites(
            apiBase = state.settings.baseUrl,
            apiKey = state.settings.apiKey,
            sessionId = sessionId,
            appVersion = appVersion
        )
    }

    private fun ShoppingListDetail.buildSharedWithLabels(currentProfileId: String): List<String> {
        return members
            .asSequence()
            .filterNot { member -> member.isSharedWithDetailExcluded(this) }
            .filterNot { member -> member.isCurrentProfile(currentProfileId) }
            .mapNotNull { member -> member.toSharedWithLabel() }
            .distinct()
            .toList()
    }

    private fun ShoppingListDetail.buildEstimatedCostLabel(): String? {
        val totalsByCurrency = linkedMapOf<String, Double>()
        items.forEach { item ->
            val price = item.price ?: return@forEach
            // Missing or blank currencies count as EUR; trimming and upper-casing merge " eur"
            // into "EUR".
            val currency = item.currency
                ?.trim()
                ?.uppercase(Locale.US)
                .orEmpty()
                .ifBlank { "EUR" }
            // A missing, zero or negative quantity counts as 1, so a priced item always adds at
            // least its price.
            val quantity = item.quantity?.takeIf { it > 0.0 } ?: 1.0
            totalsByCurrency[currency] = (totalsByCurrency[currency] ?: 0.0) + (price * quantity)
        }
        // Null when no item has a price, so the list gets no cost entry.
        if (totalsByCurrency.isEmpty()) return null

        // Sorted by currency code and joined, e.g. EUR 6.0 and USD 5.0 give the EUR label, " + ",
        // then the USD label.
        return totalsByCurrency.entries
            .sortedBy { it.key }
            .joinToString(" + ") { entry -> formatEstimatedCost(entry.key, entry.value) }
    }

    fun refreshShoppingListItemSuggestions(query: String = "") {
        // The request id is taken before the old job is cancelled and is handed to the new fetch.
        val currentRequestId = shoppingItemSuggestionSearchTracker.beginRequest()
        shoppingItemSuggestionJob?.cancel()
        // Cap the query length sent to the suggestion search
        val normalizedQuery = query.trim().take(220)
        shoppingItemSuggestionJob = viewModelScope.launch {
            fetchShoppingListItemSuggestions(normalizedQuery, currentRequestId)
        }
    }

}
