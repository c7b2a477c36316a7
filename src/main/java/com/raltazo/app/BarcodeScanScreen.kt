/*
 * Lets the user type a barcode, choose exact matching and start a barcode search through
 * MainViewModel, moving to the results only when the view model accepts the search. The screen
 * keeps no state of its own: it reads uiState and writes every change back through the view model.
 * SearchEntryTopBar, shared with the photo screen, routes back through the activity's back
 * dispatcher.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Barcode search by a typed code. The exact-only switch is the saved setting; the view model keeps
 * digits only and refuses an empty code with its own message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarcodeScanScreen(
    viewModel: MainViewModel,
    onOpenSettings: () -> Unit,
    onMoveToResults: () -> Unit,
) {
    // Collected as Compose state, so each new uiState emission redraws the form, its error and the
    // button's enabled state.
    val state by viewModel.uiState.collectAsState()
    // The screen searches by barcode whatever the previous search was.
    LaunchedEffect(Unit) { viewModel.updateQueryType(QueryType.BARCODE) }
    // Results open only when the search was started, so a refused code keeps this screen.
    val runSearch = { if (viewModel.submitSearch()) onMoveToResults() }
    Scaffold(
        topBar = { SearchEntryTopBar(tr("Barcode search", "Iskanje po črtni kodi"), onOpenSettings) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The number keyboard only suggests digits; updateBarcode still gets whatever is typed
            // or pasted. The keyboard's Search key runs the same runSearch as the button, so both
            // stay on this screen when the search is refused.
            OutlinedTextField(
                value = state.form.barcodeValue,
                onValueChange = viewModel::updateBarcode,
                label = { Text(tr("Barcode", "Črtna koda")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { runSearch() }),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Weight 1f keeps the switch at the row's end for any label length.
                Text(tr("Exact matches only", "Samo natančna ujemanja"), modifier = Modifier.weight(1f))
                Switch(checked = state.form.exactOnly, onCheckedChange = viewModel::updateExactOnly)
            }
            // Shows whatever error the view model holds, such as its message for an empty code.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            // Disabled while a search runs, so the button cannot start another one meanwhile.
            Button(
                onClick = runSearch,
                enabled = !state.isSearching,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(tr("Search", "Išči"))
            }
        }
    }
}

/** The barcode and photo screens' top bar: back, the screen's title and the settings button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SearchEntryTopBar(title: String, onOpenSettings: () -> Unit) {
    // Null when no dispatcher owner is provided; the back button then does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Back goes through the dispatcher, so it acts like the system back press, including any
    // callbacks registered on the dispatcher.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = { ResultsBackButton(handleBack = { backDispatcher?.onBackPressed() }) },
        actions = {
            IconButton(onClick = onOpenSettings) {
                SettingsIcon()
            }
        },
    )
}
