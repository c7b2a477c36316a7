/*
 * Hosts the text search prompt. On entry it switches the view model to text queries and feeds
 * typed text into it. It moves to results only when a submitted search is accepted.
 */
package com.raltazo.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * With Unit as the key, the query-type reset runs once when this route enters composition, not on
 * each recomposition.
 */
@Composable
fun TypePromptRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    viewModel: MainViewModel,
    uiState: State<SearchUiState>,
    navController: NavHostController,
    navigateToResults: () -> Unit
) {
    // The prompt searches by text whatever the previous search was.
    LaunchedEffect(Unit) { viewModel.updateQueryType(QueryType.TEXT) }
    // Only a true result from submitSearch navigates. With launchSingleTop, opening results while
    // it is already on top does not stack a duplicate.
    TypePromptScreen(
            state = uiState.value,
            onBack = { navController.popBackStack() },
            onQueryChange = viewModel::updateTextQuery,
            onRunQuery = {
                if (viewModel.submitSearch()) navigateToResults()
            },
            onOpenResults = { navController.navigate("results") { launchSingleTop = true } }
    )
}
