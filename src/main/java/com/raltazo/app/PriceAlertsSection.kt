/*
 * Shows active price alerts in a column, as a loading spinner, an empty-state hint or a list of
 * compact cards. Each card gets callback objects bound to its own alert. The edit and add-to-list
 * callbacks write the shared state holders passed in. The remove callback forwards the alert's id
 * to the removal handler.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.PriceAlertsSection(
    state: SearchUiState,
    editAlertId: MutableState<String?>,
    googleLinked: Boolean,
    onLoadSuggestions: (String) -> Unit,
    addToListAlertId: MutableState<String?>,
    showListsSignInDialog: MutableState<Boolean>,
    onRemovePriceAlert: (String) -> Unit,
) {
    // The spinner appears only when loading and no alerts exist yet. When a reload happens while
    // alerts are present, the existing cards stay visible instead of being replaced by the
    // spinner.
    if (state.isLoadingPriceAlerts && state.activePriceAlerts.isEmpty()) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    } else if (state.activePriceAlerts.isEmpty()) {
        Text(
            text = tr(
                "Price alerts from store offers will show up here.",
                "Cenovna opozorila iz ponudb trgovin se bodo prikazala tukaj.",
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Fresh action objects are built for each alert on every recomposition. Each one
            // captures its own alert, so a click always acts on the card it belongs to.
            state.activePriceAlerts.forEach { alert ->
                CompactPriceAlertCard(
                    alert = alert,
                    state = state,
                    onEdit = EditAlertClick(alert, editAlertId),
                    onAddToList = AddAlertToListClick(
                        googleLinked = googleLinked,
                        onLoadSuggestions = onLoadSuggestions,
                        alert = alert,
                        addToListAlertId = addToListAlertId,
                        showListsSignInDialog = showListsSignInDialog,
                    ),
                    onRemove = RemovePriceAlertAction(onRemovePriceAlert, alert),
                )
            }
        }
    }
}
