/*
 * Renders two filter controls in a flow row, one for countries and one for store kinds, each an
 * outlined button anchoring a dropdown in a Box. The open flags and selections are MutableState
 * owned by the caller, so every tap writes into the caller's state and causes recomposition. The
 * country items are built inline, while the store kind items come from StoreKindDropdownContent
 * using the same clear-or-toggle pattern.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Country and store type filter buttons, each opening its own dropdown menu.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.FilterFlowRowContent(
    showCountryFilterMenu: MutableState<Boolean>,
    countryFilterSummary: String,
    selectedCountryCodes: MutableState<List<String>>,
    availableCountries: List<Pair<String, String>>,
    showStoreTypeFilterMenu: MutableState<Boolean>,
    storeTypeFilterSummary: String,
    selectedStoreKinds: MutableState<List<String>>,
    availableStoreKinds: List<String>,
) {
    Box {
        OutlinedButton(onClick = { showCountryFilterMenu.value = true }) {
            Text(countryFilterSummary)
        }
        // Item clicks never reset the expanded flag, so the menu stays open while several entries
        // are toggled; only dismissal sets it back to false.
        DropdownMenu(
            expanded = showCountryFilterMenu.value,
            onDismissRequest = { showCountryFilterMenu.value = false },
        ) {
            // Writes an empty list, so no code is contained and every check mark disappears.
            DropdownMenuItem(
                text = { Text("All") },
                onClick = { selectedCountryCodes.value = emptyList() },
            )
            // Each entry pairs a country code with its display name
            for ((code, name) in availableCountries) {
                // Read during composition and captured by the click lambda; the state write
                // recomposes, refreshing it before the next tap.
                val selected = selectedCountryCodes.value.contains(code)
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        selectedCountryCodes.value = if (selected) {
                            // Builds a new list rather than mutating it: with ["A"] selected,
                            // tapping A gives [] and tapping B gives ["A", "B"].
                            selectedCountryCodes.value - code
                        } else {
                            selectedCountryCodes.value + code
                        }
                    },
                    trailingIcon = {
                        if (selected) {
                            Icon(Icons.Filled.Check, contentDescription = null)
                        }
                    },
                )
            }
        }
    }
    Box {
        OutlinedButton(onClick = { showStoreTypeFilterMenu.value = true }) {
            Text(storeTypeFilterSummary)
        }
        DropdownMenu(
            expanded = showStoreTypeFilterMenu.value,
            onDismissRequest = { showStoreTypeFilterMenu.value = false },
        ) {
            // Same clear-or-toggle behavior, applied to the store kind selection.
            StoreKindDropdownContent(
                selectedStoreKinds = selectedStoreKinds,
                availableStoreKinds = availableStoreKinds,
            )
        }
    }
}
