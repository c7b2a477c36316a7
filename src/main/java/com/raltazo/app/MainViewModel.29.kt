package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.delay
import java.util.Locale

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()
    private var sessionId: String? = null
    private val appVersion = BuildConfig.VERSION_NAME

    private suspend fun fetchShoppingItemEnrichmentOffers(
        state: SearchUiState,
        item: ShoppingListItem,
    ): EnrichmentSearchBundle {
        val primaryResponse = searchShoppingItemEnrichmentResponse(state, item, item.name)
        val primaryOffers = primaryResponse?.offers.orEmpty()
        val categoryQueries = primaryResponse?.let { response ->
            response.orEmptyCategoryQueries(item.name)
        }.orEmpty()
        // With no primary offers and no category hints there is nothing to merge, so no further
        // searches are made.
        if (primaryOffers.isEmpty() && categoryQueries.isEmpty()) {
            return EnrichmentSearchBundle(offers = emptyList(), categoryQueries = emptyList())
        }
        var mergedOffers = primaryOffers
        // Runs one extra search per category query, one after another, at most two because of
        // take(2). Earlier offers keep their place in the list.
        for (categoryQuery in categoryQueries) {
            val response = searchShoppingItemEnrichmentResponse(state, item, categoryQuery)
            mergedOffers = mergeEnrichmentOffers(mergedOffers, response?.offers.orEmpty())
        }
        return EnrichmentSearchBundle(
            offers = mergedOffers,
            categoryQueries = categoryQueries,
        )
    }

    private suspend fun searchShoppingItemEnrichmentResponse(
        state: SearchUiState,
        item: ShoppingListItem,
        queryText: String,
    ): SearchResponse? {
        val requestedSourceIds = resolveEnrichmentSourceIds(state, item)
        val request = SearchRequest(
            searchInput = SearchInput(
                type = QueryType.TEXT.apiValue,
                rawValue = queryText,
            ),
            searchOptions = SearchOptions(
                false,
                directSourceLookupOnly = true,
                conditionMode = ConditionMode.ANY.apiValue,
                shipToCountry = resolveShipToCountry(state, requestedSourceIds),
                sortMode = SortMode.BEST_MATCH.apiValue,
                maxTotalOffers = 8,
                enabledSources = requestedSourceIds,
            ),
        )
        val createResponse = repository.createSearch(
            baseUrl = state.settings.baseUrl,
            appApiKey = state.settings.apiKey,
            sessionId = sessionId,
            appVersion = appVersion,
            request = request,
        )

        // A search that already finished on creation is returned as is, without polling.
        if (isTerminalSearchStatus(createResponse.status)) {
            return createResponse
        }

        return pollSearchForEnrichment(
            state = state,
            searchId = createResponse.searchId,
        )
    }

    private fun isTerminalSearchStatus(status: String): Boolean =
        status == "completed" || status == "failed" || status == "cancelled"

    private fun SearchResponse.orEmptyCategoryQueries(itemName: String): List<String> {
        val inferredCategories = inferredCategories.orEmpty()
        // Keeps trimmed, non-blank category names that differ from the item name after
        // normalization, drops normalized duplicates, and caps the result at two.
        val candidates = inferredCategories
            .map { it.name.trim() }
            .filter { it.isNotBlank() }
            .filterNot { normalizeEnrichmentQuery(it) == normalizeEnrichmentQuery(itemName) }
            .distinctBy { normalizeEnrichmentQuery(it) }
            .take(2)
        return candidates
    }

    private fun mergeEnrichmentOffers(
        primaryOffers: List<OfferResult>,
        additionalOffers: List<OfferResult>,
    ): List<OfferResult> {
        if (additionalOffers.isEmpty()) return primaryOffers
        val merged = primaryOffers.toMutableList()
        // An offer whose key is already present is skipped, so the first copy seen wins and
        // primary offers take precedence.
        val seen = primaryOffers.map { enrichmentOfferKey(it) }.toMutableSet()
        additionalOffers.forEach { offer ->
            val key = enrichmentOfferKey(offer)
            if (seen.add(key)) {
                merged += offer
            }
        }
        return merged
    }

    /**
     * The key is the lowercased, trimmed source, then the affiliate URL (or the plain URL when
     * that is null). For example, source " Ab " with url " u1 " gives "ab|u1".
     */
    private fun enrichmentOfferKey(offer: OfferResult): String =
        "${offer.source.trim().lowercase(Locale.US)}|${(offer.affiliateUrl ?: offer.url).trim()}"

    private fun enrichmentUpsertRequest(
        item: ShoppingListItem,
        suggestion: ShoppingItemEnrichmentCandidate,
        replaceName: Boolean,
    ): ShoppingListItemUpsertRequest =
        ShoppingListItemUpsertRequest(
            name = if (replaceName) suggestion.offerTitle.trim().ifBlank { item.name } else item.name,
            quantity = item.quantity,
            unit = item.unit?.takeIf { it.isNotBlank() } ?: "pcs",
            store = item.store?.takeIf { it.isNotBlank() }
                ?: suggestion.suggestedStore?.trim()?.takeIf { it.isNotBlank() },
            price = item.price ?: suggestion.suggestedPrice,
            currency = if (item.price != null) {
                item.currency?.trim()?.takeIf { it.isNotBlank() } ?: "EUR"
            } else {
                suggestion.suggestedCurrency?.trim()?.takeIf { it.isNotBlank() } ?: "EUR"
            },
            note = item.note,
            offerUrl = suggestion.offerUrl ?: item.offerUrl,
        )

    private suspend fun pollSearchForEnrichment(
        state: SearchUiState,
        searchId: String,
    ): SearchResponse? {
        val startedAt = System.currentTimeMillis()
        // After 60 seconds the last response is returned even if its status is still not terminal.
        val deadline = startedAt + 60_000L
        var lastResponse: SearchResponse? = null
        // The deadline is checked only before each request, so the final request and its delay can
        // run past 60 seconds.
        while (System.currentTimeMillis() < deadline) {
            val response = repository.getSearch(
                baseUrl = state.settings.baseUrl,
                appApiKey = state.settings.apiKey,
                sessionId = sessionId,
                appVersion = appVersion,
                searchId = searchId,
            )
            lastResponse = response
            if (isTerminalSearchStatus(response.status)) {
                break
            }
            // Poll less often the longer the search has been running.
            val elapsed = System.currentTimeMillis() - startedAt
            // Waits 1 s while under 15 s elapsed, 2 s until 45 s, then 3 s.
            val pollIntervalMs = when {
                elapsed < 15_000L -> 1_000L
                elapsed < 45_000L -> 2_000L
                else -> 3_000L
            }
            delay(pollIntervalMs)
        }
        return lastResponse
    }

    private fun findLatestShoppingListItem(
        detail: ShoppingListDetail,
        name: String,
    ): ShoppingListItem? {
        val normalizedName = normalizeShoppingListItemName(name)
        // A blank name matches nothing, rather than matching items whose names are blank.
        if (normalizedName.isBlank()) return null
        return detail.items
            .filter { item ->
                val candidate = item.normalizedName.ifBlank { item.name }
                normalizeShoppingListItemName(candidate) == normalizedName
            }
            .maxByOrNull { item -> item.updatedAt.ifBlank { item.createdAt } }
    }

    private fun buildPendingDuplicateListAction(
        detail: ShoppingListDetail,
        listId: String,
        itemName: String,
        quantity: String,
        unit: String,
    ): PendingDuplicateListAction? {
        val duplicateItem = findDuplicateShoppingListItem(detail, itemName, unit) ?: return null
        return PendingDuplicateListAction(
            listId = listId,
            existingItemId = duplicateItem.itemId,
            existingItemName = duplicateItem.name,
            requestedQuantity = parseShoppingItemQuantity(quantity),
            unit = normalizeShoppingListUnit(unit),
        )
    }

}
