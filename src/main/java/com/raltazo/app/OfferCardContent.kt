/*
 * Draws one search-result offer as a row: a 92 dp image or cart placeholder, then a column with
 * the title, price, source name and a row of two icon buttons. A separate OpenOfferAction is built
 * for each of the three tappable parts. The two buttons get actions built from googleLinked and
 * the caller's MutableState holders. The caller owns all four of those holders, and this
 * composable only passes them on. Whether the alert button reads as edit or set comes from looking
 * the offer up in state.activePriceAlerts.
 */
package com.raltazo.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
internal fun ColumnScope.OfferCardContent(
    offer: OfferResult,
    onOfferOpened: (OfferResult, Int) -> Unit,
    index: Int,
    context: Context,
    state: SearchUiState,
    googleLinked: Boolean,
    alertOfferUrl: MutableState<String?>,
    showAlertsSignInDialog: MutableState<Boolean>,
    addToListOfferUrl: MutableState<String?>,
    showListsSignInDialog: MutableState<Boolean>
) {
    // Each of the image, the placeholder and the title records the open with the offer's 1-based
    // position, then hands the link to an ACTION_VIEW intent.
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // A null, empty or whitespace-only imageUrl falls to the placeholder, so AsyncImage is
        // never given a blank model.
        if (!offer.imageUrl.isNullOrBlank()) {
            // Crop fills the 92 dp square, and clip rounds it with the theme's medium shape;
            // because clickable comes after clip, its touch feedback stays inside that shape.
            AsyncImage(
                model = offer.imageUrl,
                contentDescription = offer.title,
                modifier = Modifier
                    .size(92.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .clickable(onClick = OpenOfferAction(onOfferOpened, offer, index, context)),
                contentScale = ContentScale.Crop
            )
        } else {
            // The placeholder keeps the same 92 dp size and medium shape, so rows line up whether
            // or not an image exists.
            Surface(
                modifier = Modifier.size(92.dp).clickable(onClick = OpenOfferAction(onOfferOpened, offer, index, context)),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The icon is decorative, so its contentDescription is null.
                    Icon(Icons.Default.ShoppingCart, contentDescription = null)
                }
            }
        }
        // weight(1f) gives the text column all the width left after the 92 dp image and the 14 dp
        // gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Long titles stop at three lines and end with an ellipsis.
            Text(
                offer.title,
                modifier = Modifier.clickable(onClick = OpenOfferAction(onOfferOpened, offer, index, context)),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = MaterialTheme.typography.titleMedium
            )
            // The price uses the primary color and titleLarge, which makes it the largest text in
            // the card.
            Text(
                formatPrice(offer.price, offer.currency),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge
            )
            // The source is shown by its display name from state, not by its raw value.
            Text(
                state.viewModelSourceDisplayName(offer.source),
                style = MaterialTheme.typography.bodySmall
            )
            // The lookup runs once per composition and feeds both the label and the tint below, so
            // the two always agree.
            val existingAlert = findPriceAlertForOffer(state.activePriceAlerts, offer)
            // Arrangement.End pushes the two buttons to the right edge of the text column.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label switches between edit and set depending on whether an alert already
                // exists; tr gets the same label in two languages.
                CompactIconActionButton(
                    Icons.Default.Notifications,
                    if (existingAlert != null) {
                        tr("Edit price alert", "Uredi cenovno opozorilo")
                    } else {
                        tr("Set price alert", "Nastavi cenovno opozorilo")
                    },
                    // Alerts need a linked Google account: AlertSignInAction names this offer
                    // for the alert dialog, or asks the user to sign in.
                    AlertSignInAction(googleLinked, offer, alertOfferUrl, showAlertsSignInDialog),
                    tint = if (existingAlert != null) {
                        // The primary tint marks an offer that already has an alert; without one,
                        // the button uses the muted onSurfaceVariant color.
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
                // The row has no spacing of its own, so this Spacer puts 6 dp between the buttons.
                Spacer(Modifier.width(6.dp))
                // Unlike the alert button, this button has a fixed label and the default tint.
                CompactIconActionButton(
                    Icons.Default.Add,
                    tr("Add to list", "Dodaj na seznam"),
                    // Lists need a linked Google account: AddToListSignInAction names this
                    // offer for the add-to-list dialog, or asks the user to sign in.
                    AddToListSignInAction(googleLinked, offer, addToListOfferUrl, showListsSignInDialog)
                )
            }
        }
    }
}
