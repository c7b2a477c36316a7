/*
 * Lazy-list item for the empty-results state. Its body text depends on whether a search is still
 * running.
 */
package com.raltazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("KotlinFunctionalInterfaceVariables")
internal class NoResultsItem(
    val state: SearchUiState
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        // An active search promises live results, and any other state points the user to a new
        // query.
        val body = if (isSearchActive(state)) "Searching in progress. Results will appear here live." else "Try another query"
        // The card carries only its title and body.
        SectionCard(tr("No results yet", "Rezultatov \u0161e ni"), body) {}
    }
}
