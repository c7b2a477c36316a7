/*
 * Builds the offers section header for a lazy list, choosing the title and subtitle by whether any
 * offers are visible, and shows the current sort label inside.
 */
package com.raltazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ResultsSectionItem(
    visibleOffers: List<OfferResult>,
    availableStoreFilters: List<StoreFilterOption>,
    selectedSortOption: ResultSortMode
) {
    SectionCard(
        title = if (visibleOffers.isEmpty()) "Comparing prices" else "Offers",
        subtitle = when {
            // With 5 offers and 3 store filters, the subtitle reads "5 offers from 3 stores."; the
            // store count is the size of the filter list, not a count taken from the offers.
            visibleOffers.isEmpty() -> "Results will land here as stores finish responding."
            else -> "${visibleOffers.size} offers from ${availableStoreFilters.size} stores."
        }
    ) {
        Text(
            selectedSortOption.label,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
