package com.raltazo.app

import java.util.Locale
import retrofit2.HttpException

internal val GROCERY_UNITS = setOf("pcs", "kg", "g", "l", "ml", "pack", "can", "bottle")

// Prefers grocery stores of the device region, then any store of that region,
// then grocery stores anywhere, and finally every store.
internal fun defaultSelectedStoreIds(stores: List<StoreCatalogEntry>): List<String> {
    if (stores.isEmpty()) return emptyList()
    // Falls back to "SI" when the device locale has no two-letter country code.
    val regionCode = Locale.getDefault().country.trim().uppercase(Locale.US).takeIf { it.length == 2 } ?: "SI"

    val groceryForRegion = stores.filter { entry ->
        entry.countryCode.trim().uppercase(Locale.US) == regionCode && entry.isGroceryStore()
    }
    if (groceryForRegion.isNotEmpty()) return groceryForRegion.map { it.sourceId }

    val anyForRegion = stores.filter { entry -> entry.countryCode.trim().uppercase(Locale.US) == regionCode }
    if (anyForRegion.isNotEmpty()) return anyForRegion.map { it.sourceId }

    val groceryAny = stores.filter { it.isGroceryStore() }
    if (groceryAny.isNotEmpty()) return groceryAny.map { it.sourceId }

    // Reached only when no store matches the region and none is a grocery store.
    return stores.map { it.sourceId }
}

internal fun SearchUiState.availableStoreIds(): List<String> = availableStores.map { it.sourceId }

internal fun SearchUiState.selectedOrAvailableSourceIds(): List<String> =
    if (form.selectedSourceIds.isNotEmpty()) form.selectedSourceIds else availableStoreIds()

private fun SearchUiState.viewModelStoreEntry(sourceId: String): StoreCatalogEntry? {
    val normalized = sourceId.trim().lowercase(Locale.US)
    return availableStores.firstOrNull { it.sourceId.equals(normalized, ignoreCase = true) }
}

/**
 * Unknown ids become title-cased words, e.g. "big_shop" gives "Big Shop". An id of only
 * underscores returns unchanged.
 */
internal fun SearchUiState.viewModelSourceDisplayName(source: String): String = viewModelStoreEntry(source)?.displayName ?: source
    .split("_")
    .filter { it.isNotBlank() }
    .joinToString(" ") { part -> part.replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase(Locale.getDefault()) else char.toString() } }
    .ifBlank { source }

internal fun feedbackSubmissionErrorMessage(
    lang: String,
    exc: Exception
): String {
    return when (exc) {
        is HttpException -> when (exc.code()) {
            // Only 404 and 503 get specific hints. Other HTTP codes show the exception message.
            404 -> trlf(lang, "Feedback is not available on this server yet. Update the backend or change Base URL.")
            503 -> trlf(lang, "Feedback email is not ready on the server yet. Check SMTP settings.")
            else -> exc.message ?: trlf(lang, "Failed to send feedback.")
        }
        else -> exc.message ?: trlf(lang, "Failed to send feedback.")
    }
}

internal fun feedbackApiKeyStatus(apiKeyRaw: String): String {
    val normalized = apiKeyRaw.trim()
    if (normalized.isBlank()) return "not set"
    // No branch returns any key characters. Every non-blank key reports only as configured.
    if (normalized.length <= 4) return "configured (redacted)"
    return "configured (...)"
}

/**
 * A store counts as grocery by its kind or by any trimmed product kind.
 */
internal fun StoreCatalogEntry.isGroceryStore(): Boolean = storeKind.equals("grocery", ignoreCase = true) ||
    productKinds.map { it.trim().lowercase(Locale.US) }.contains("grocery")

internal fun SearchUiState.isGroceryStoreId(sourceId: String): Boolean = viewModelStoreEntry(sourceId)?.isGroceryStore() == true

// Uses the stores' country when they all agree, otherwise the form's, the device's, or "SI".
internal fun SearchUiState.resolveShipToCountry(forSourceIds: List<String>): String {
    val inferred = forSourceIds
        .mapNotNull { sourceId -> viewModelStoreEntry(sourceId)?.countryCode?.trim()?.uppercase(Locale.US) }
        .distinct()
    // Countries of unknown ids are skipped. Mixed countries fall through to the form value.
    if (inferred.size == 1) return inferred.first()

    val selected = form.shipToCountry.trim().uppercase(Locale.US).takeIf { it.length == 2 }
    return selected
        ?: Locale.getDefault().country.trim().uppercase(Locale.US).takeIf { it.length == 2 }
        ?: "SI"
}
