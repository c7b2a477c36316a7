package com.raltazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Sets or edits the price alert of one offer. The target price starts at the existing alert's
 * threshold, else empty; onSave gets the text as typed and the view model checks it.
 */
@Composable
internal fun OfferPriceAlertDialog(
    offer: OfferResult,
    existingAlert: ShoppingPriceAlertSummary?,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val targetPrice = remember(offer.url) { mutableStateOf(formatPriceInput(existingAlert?.thresholdPrice)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (existingAlert != null) {
                    tr("Edit price alert", "Uredi cenovno opozorilo")
                } else {
                    tr("Set price alert", "Nastavi cenovno opozorilo")
                },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(offer.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                Text(
                    trf("Current price: %s", formatPrice(offer.price, offer.currency)),
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = targetPrice.value,
                    onValueChange = PriceInputFilter(targetPrice),
                    label = { Text(trf("Target price (%s)", offer.currency)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(targetPrice.value) }) { Text(tr("Save", "Shrani")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr("Cancel", "Prekliči")) }
        },
    )
}
