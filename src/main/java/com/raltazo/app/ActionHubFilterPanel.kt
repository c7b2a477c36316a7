/*
 * Lays out a padded column of store-list filter controls: a heading, a wrapping row filled by
 * FilterFlowRowContent, and an optional status line. The panel keeps no state of its own. Every
 * menu flag and selection list arrives as a MutableState owned by the caller and is passed on
 * unchanged, so writes made further down reach the caller.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Country options come as string pairs and store kinds as plain strings; they and their summaries
 * are forwarded as given.
 */
@Composable
internal fun ActionHubFilterPanel(
    filterStatusLine: String,
    showCountryFilterMenu: MutableState<Boolean>,
    countryFilterSummary: String,
    selectedCountryCodes: MutableState<List<String>>,
    availableCountries: List<Pair<String, String>>,
    showStoreTypeFilterMenu: MutableState<Boolean>,
    storeTypeFilterSummary: String,
    selectedStoreKinds: MutableState<List<String>>,
    availableStoreKinds: List<String>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = tr("Refine what you see", "Prilagodi prikaz"),
            style = MaterialTheme.typography.titleSmall,
        )
        // FlowRow wraps the controls onto more lines when the width runs out, with 8 dp gaps both
        // ways.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterFlowRowContent(
                showCountryFilterMenu = showCountryFilterMenu,
                countryFilterSummary = countryFilterSummary,
                selectedCountryCodes = selectedCountryCodes,
                availableCountries = availableCountries,
                showStoreTypeFilterMenu = showStoreTypeFilterMenu,
                storeTypeFilterSummary = storeTypeFilterSummary,
                selectedStoreKinds = selectedStoreKinds,
                availableStoreKinds = availableStoreKinds,
            )
        }
        // A blank or whitespace-only status line is skipped, so no empty text row adds spacing.
        if (filterStatusLine.isNotBlank()) {
            Text(
                text = filterStatusLine,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
