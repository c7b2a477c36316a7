/*
 * Lays out the text-search screen as a Scaffold with a back button and a column. The column holds
 * the query field, any error, the search button and, when relevant, a button back to the results.
 * It keeps no state of its own: the field reads state.form.textQuery and reports edits through
 * onQueryChange, and both the keyboard's search key and the button call onRunQuery. Whether the
 * search button is enabled, and whether the results button appears, both come from the
 * SearchUiState passed in.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * The text search prompt: the query, a run button, and a way back to the results of the search
 * that is running or has run.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TypePromptScreen(
    state: SearchUiState,
    onBack: () -> Unit,
    onQueryChange: (String) -> Unit,
    onRunQuery: () -> Unit,
    onOpenResults: () -> Unit,
) {
    // The Scaffold's padding is applied before the 16 dp inner padding, so the content starts
    // below the top app bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr("Text search", "Iskanje z besedilom")) },
                navigationIcon = { ResultsBackButton(handleBack = onBack) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The IME action is Search, so the keyboard shows a search key that calls onRunQuery
            // directly. The isSearching check below applies only to the button.
            OutlinedTextField(
                value = state.form.textQuery,
                onValueChange = onQueryChange,
                label = { Text(tr("What are you looking for?", "Kaj iščeš?")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onRunQuery() }),
                modifier = Modifier.fillMaxWidth(),
            )
            // Shown only while state.error is non-null, with the text as given.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            // Disabled while isSearching is true, so a tap on the button cannot start another run
            // while one is in progress.
            Button(
                onClick = onRunQuery,
                enabled = !state.isSearching,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // contentDescription is null because the Search text beside the icon already
                // labels the button.
                Icon(Icons.Default.Search, contentDescription = null)
                Text(tr("Search", "Išči"), modifier = Modifier.padding(start = 8.dp))
            }
            // Offers already found, or a search still running, can be reopened without a new run.
            if (isSearchActive(state) || state.offers.isNotEmpty()) {
                // Hidden on a visit with no offers and no active search, for example before any
                // search has run.
                OutlinedButton(onClick = onOpenResults, modifier = Modifier.fillMaxWidth()) {
                    Text(tr("Show results", "Prikaži rezultate"))
                }
            }
        }
    }
}
