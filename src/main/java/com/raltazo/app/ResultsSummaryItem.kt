/*
 * Wraps the summary card as a lazy list item, passing the visible offers straight through.
 */
package com.raltazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ResultsSummaryItem(
    visibleOffers: List<OfferResult>
) {
    ResultsSummaryCard(visibleOffers)
}
