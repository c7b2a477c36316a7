/*
 * Renders a one-line summary row for a list of offers. The offer count sits on the left, and
 * SpaceBetween pushes the lowest price, formatted in that offer's own currency, to the far end.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The count of the offers shown and the lowest price among them.
 */
@Composable
internal fun ResultsSummaryCard(visibleOffers: List<OfferResult>) {
    // minByOrNull gives null for an empty list, so with no offers only the count shows. On equal
    // prices the first such offer wins: for prices 3.5, 2.0, 2.0 it picks the second offer.
    val cheapest = visibleOffers.minByOrNull { it.price }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            trf("%d offers", visibleOffers.size),
            style = MaterialTheme.typography.titleSmall,
        )
        if (cheapest != null) {
            Text(
                trf("From %s", formatPrice(cheapest.price, cheapest.currency)),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
