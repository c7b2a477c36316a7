package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val uiState: StateFlow<SearchUiState>

    private fun findDuplicateShoppingListItem(
        detail: ShoppingListDetail,
        itemName: String,
        unit: String
    ): ShoppingListItem? {
        val normalizedName = normalizeShoppingListItemName(itemName)
        // A blank name never counts as a duplicate.
        if (normalizedName.isBlank()) return null
        val normalizedUnit = normalizeShoppingListUnit(unit)
        return detail.items
            .filter { item ->
                normalizeShoppingListItemName(item.normalizedName.ifBlank { item.name }) == normalizedName &&
                    normalizeShoppingListUnit(item.unit) == normalizedUnit
            }
            .maxByOrNull { it.updatedAt.ifBlank { it.createdAt } }
    }

    private fun normalizeShoppingListItemName(value: String): String = normalizeEnrichmentQueryText(value)

    private fun normalizeShoppingListUnit(value: String?): String {
        // Locale.US keeps lowercasing independent of the device locale. A null or blank unit
        // becomes "pcs", so it matches items saved with "pcs".
        return value?.trim()?.lowercase(Locale.US).orEmpty().ifBlank { "pcs" }
    }

    private fun parseShoppingItemQuantity(value: String): Double {
        return value.trim()
            .ifBlank { null }
            ?.replace(',', '.')
            ?.toDoubleOrNull()
            ?.takeIf { it > 0.0 }
            ?: 1.0
    }

    private fun shouldEnrichShoppingListItem(item: ShoppingListItem): Boolean {
        return item.store.isNullOrBlank() || item.price == null
    }

    private fun resolveEnrichmentSourceIds(state: SearchUiState, item: ShoppingListItem): List<String> {
        val enabledSourceIds = selectedOrAvailableSourceIds(state)
        // A store label that matches a known store restricts the search to that source alone. An
        // unknown label falls through to the grocery rules.
        val storeId = item.store?.trim()?.takeIf { it.isNotBlank() }?.let { storeLabelToId(state, it) }
        if (storeId != null) {
            return listOf(storeId)
        }

        if (!looksLikeGroceryItem(item)) {
            return enabledSourceIds
        }

        val groceryEnabled = enabledSourceIds.filter { isGroceryStoreId(state, it) }
        if (groceryEnabled.isNotEmpty()) {
            return groceryEnabled
        }

        // Grocery stores are used even when the user has not enabled them, rather than sending a
        // grocery item to non-grocery sources.
        val groceryAvailable = state.availableStores
            .filter { isGroceryStore(it) }
            .map { it.sourceId }
        if (groceryAvailable.isNotEmpty()) {
            return groceryAvailable
        }

        return enabledSourceIds
    }

    private fun storeLabelToId(state: SearchUiState, label: String): String? {
        val normalized = label.trim().takeIf { it.isNotBlank() } ?: return null
        // The name match ignores case, and the first matching store wins.
        return state.availableStores.firstOrNull { it.displayName.equals(normalized, ignoreCase = true) }?.sourceId
    }

    private fun isUsefulEnrichmentOffer(
        item: ShoppingListItem,
        offer: OfferResult,
        score: Double,
        categoryQueries: List<String>
    ): Boolean {
        val lexicalCoverage = offerLexicalCoverage(item.name, offer)
        // Offers whose names match well enough must also clear the overall score. Otherwise they
        // must match by category and carry a minimum confidence of their own.
        if (lexicalCoverage >= 0.45) {
            return score >= 0.70
        }
        val categoryCoverage = offerCategoryCoverage(categoryQueries, offer)
        return categoryCoverage >= 0.70 && offer.matchConfidence >= 0.52
    }

    private fun retainRelevantShoppingItemEnrichments(
        existing: List<ShoppingItemEnrichmentSuggestion>,
        detail: ShoppingListDetail
    ): List<ShoppingItemEnrichmentSuggestion> {
        return retainReviewableEnrichmentSuggestions(existing, detail)
    }

    private fun retainRelevantRefreshingShoppingItemIds(
        existing: Set<String>,
        detail: ShoppingListDetail
    ): Set<String> {
        if (existing.isEmpty()) return emptySet()
        val knownItemIds = detail.items.map { it.itemId }.toSet()
        // Drops ids of items no longer in the list while keeping their original order.
        return existing.filterTo(linkedSetOf()) { it in knownItemIds }
    }

    private fun enrichmentOfferScore(item: ShoppingListItem, offer: OfferResult, categoryQueries: List<String>): Double {
        val lexicalCoverage = offerLexicalCoverage(item.name, offer)
        val categoryCoverage = offerCategoryCoverage(categoryQueries, offer)
        val storeBias = item.store
            ?.takeIf { it.isNotBlank() }
            ?.let { storeLabelToId(uiState.value, it) }
            ?.let { sourceId ->
                if (sourceId.equals(offer.source, ignoreCase = true)) 0.08 else 0.0
            }
            ?: 0.0

        val titleLower = offer.title.trim().lowercase(Locale.US)
        val itemLower = item.name.trim().lowercase(Locale.US)
        val prefixBonus = if (titleLower.startsWith(itemLower)) 0.05 else 0.0
        val categoryFallbackBonus = if (categoryCoverage >= 0.85 && lexicalCoverage < 0.30) 0.03 else 0.0
        val score = (offer.matchConfidence * 0.56) +
            (lexicalCoverage * 0.24) +
            (categoryCoverage * 0.12) +
            storeBias +
            prefixBonus +
            categoryFallbackBonus
        // The weights sum to 0.92 and the bonuses add up to 0.16, so the clamp keeps scores below
        // 1.0. For example, confidence 0.8, lexical 0.5, category 0.6 and a matching store give
        // 0.448 + 0.12 + 0.072 + 0.08 = 0.72.
        return score.coerceIn(0.0, 0.99)
    }

    private fun offerLexicalCoverage(itemName: String, offer: OfferResult): Double {
        return enrichmentTextLexicalCoverage(itemName, buildEnrichmentOfferLexicalText(offer))
    }

    private fun offerCategoryCoverage(categoryQueries: List<String>, offer: OfferResult): Double {
        return enrichmentOfferCategoryCoverage(categoryQueries, offer)
    }

    private fun buildOfferLexicalText(offer: OfferResult): String {
        return buildEnrichmentOfferLexicalText(offer)
    }

    private fun textLexicalCoverage(queryText: String, candidateText: String): Double {
        return enrichmentTextLexicalCoverage(queryText, candidateText)
    }

    private fun normalizeEnrichmentQuery(value: String): String {
        return normalizeEnrichmentQueryText(value)
    }

    private fun tokenizeEnrichmentText(value: String): Set<String> {
        return tokenizeEnrichmentTerms(value)
    }

    // Grocery heuristic: a known grocery unit, or a short plain name without paths, underscores or long numbers.
    private fun looksLikeGroceryItem(item: ShoppingListItem): Boolean {
        val unit = item.unit?.trim()?.lowercase(Locale.US)
        if (unit in GROCERY_UNITS) {
            return true
        }
        val cleaned = item.name.trim()
        if (cleaned.isBlank()) return false
        if (cleaned.any { it == '/' || it == '_' }) return false
        if (Regex("""\d{3,}""").containsMatchIn(cleaned)) return false
        val words = tokenizeEnrichmentText(cleaned)
        return words.isNotEmpty() && words.size <= 4
    }

    private fun buildOfferListNote(): String? {
        return null
    }
}
