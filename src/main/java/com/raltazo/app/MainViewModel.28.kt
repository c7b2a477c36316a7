package com.raltazo.app

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(SearchUiState())

    private val shoppingItemEnrichmentJobs = mutableMapOf<String, Job>()

    // Starts a background job that looks for store offers for one shopping list item, ranks them,
    // and writes the results and refresh state back into the UI state.
    private fun maybeEnrichShoppingListItem(item: ShoppingListItem, forceRefresh: Boolean): Job? {
        // Returns null when nothing is launched. A forced refresh always launches, skipping the
        // eligibility check.
        if (!forceRefresh && !shouldEnrichShoppingListItem(item)) return null
        // Only one enrichment job per item may run, so any earlier job for the same item is
        // cancelled before a new one starts.
        shoppingItemEnrichmentJobs.remove(item.itemId)?.cancel()
        _uiState.update {
            // The item is marked as refreshing before launch. The finally block clears the mark on
            // success, failure or cancellation.
            it.copy(refreshingShoppingItemIds = it.refreshingShoppingItemIds + item.itemId)
        }

        val job = viewModelScope.launch {
            try {
                val currentState = uiState.value
                val bundle = fetchShoppingItemEnrichmentOffers(currentState, item)
                if (bundle.offers.isEmpty()) {
                    // Only a forced refresh reports "no matches" and drops the item's old
                    // suggestion. A background pass exits silently and keeps any existing
                    // suggestion.
                    if (forceRefresh) {
                        _uiState.update {
                            it.copy(
                                enrichmentMessage = it.settings.appLanguageCode.trlf(
                                    "No matches found for %s.",
                                    item.name,
                                ),
                                shoppingItemEnrichmentSuggestions = it.shoppingItemEnrichmentSuggestions.filterNot { suggestion ->
                                    suggestion.itemId == item.itemId
                                },
                            )
                        }
                    }
                    return@launch
                }
                val ranked = bundle.offers.map { offer ->
                    RankedEnrichmentOffer(
                        offer = offer,
                        score = enrichmentOfferScore(item, offer, bundle.categoryQueries),
                    )
                }.sortedWith(
                    compareByDescending<RankedEnrichmentOffer> { it.score }.thenBy { it.offer.price },
                )
                val reviewOffers = selectReviewEnrichmentOffers(
                    itemName = item.name,
                    rankedOffers = ranked,
                    categoryQueries = bundle.categoryQueries,
                    showLowConfidence = forceRefresh,
                )
                if (reviewOffers.isEmpty()) {
                    if (forceRefresh) {
                        _uiState.update {
                            it.copy(
                                enrichmentMessage = it.settings.appLanguageCode.trlf(
                                    "No matches found for %s.",
                                    item.name,
                                ),
                                shoppingItemEnrichmentSuggestions = it.shoppingItemEnrichmentSuggestions.filterNot { suggestion ->
                                    suggestion.itemId == item.itemId
                                },
                            )
                        }
                    }
                    return@launch
                }
                val candidates = reviewOffers.map { rankedOffer ->
                    ShoppingItemEnrichmentCandidate(
                        title = rankedOffer.offer.title,
                        url = rankedOffer.offer.affiliateUrl ?: rankedOffer.offer.url,
                        imageUrl = rankedOffer.offer.imageUrl,
                        source = currentState.viewModelSourceDisplayName(rankedOffer.offer.source),
                        price = rankedOffer.offer.price,
                        currency = rankedOffer.offer.currency.ifBlank { "EUR" },
                        score = rankedOffer.score,
                    )
                }.sortedWith(
                    compareByDescending<ShoppingItemEnrichmentCandidate> { it.score }
                        .thenBy { it.price }
                        .thenBy { it.title },
                )
                val bestScore = reviewOffers.maxOf { it.score }
                // The item is read again after the fetch because the list may have changed
                // meanwhile. If the item is gone, no suggestion is written.
                val latestItem = uiState.value.selectedShoppingList
                    ?.items
                    ?.firstOrNull { it.itemId == item.itemId }
                    ?: return@launch
                // Eligibility is checked again against the current item, since its fields may have
                // changed during the fetch.
                if (!forceRefresh && !shouldEnrichShoppingListItem(latestItem)) return@launch
                val suggestion = ShoppingItemEnrichmentSuggestion(
                    itemId = latestItem.itemId,
                    itemName = latestItem.name,
                    candidates = candidates,
                    bestScore = bestScore,
                )
                _uiState.update { state ->
                    state.copy(
                        enrichmentMessage = state.settings.appLanguageCode.trl(
                            "Open matches for ${latestItem.name}.",
                            "Odpri ujemanja za ${latestItem.name}.",
                        ),
                        shoppingItemEnrichmentSuggestions = (
                            state.shoppingItemEnrichmentSuggestions.filterNot { it.itemId == latestItem.itemId } +
                                suggestion
                        ).sortedWith(
                            compareByDescending<ShoppingItemEnrichmentSuggestion> { it.bestScore }
                                .thenBy { it.itemName }
                                .thenBy { it.itemId },
                        ),
                        refreshingShoppingItemIds = state.refreshingShoppingItemIds - latestItem.itemId,
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic handler below never logs or swallows it.
                throw error
            } catch (error: Exception) {
                Log.w("RaltaZo", "Shopping item enrichment failed for ${item.name}", error)
            } finally {
                shoppingItemEnrichmentJobs.remove(item.itemId)
                _uiState.update {
                    it.copy(refreshingShoppingItemIds = it.refreshingShoppingItemIds - item.itemId)
                }
            }
        }
        shoppingItemEnrichmentJobs[item.itemId] = job
        return job
    }

}
