/*
 * Hosts the app's navigation graph, starting at home, and wires each route's screen to the shared
 * view model and UI state. A keyed effect passes any pending invite token to handleInviteToken
 * whenever the token changes. Results-bound flows share one navigation lambda, and a
 * duplicate-item dialog is drawn above the graph whenever the state holds a pending duplicate
 * action.
 */
package com.raltazo.app

import androidx.activity.compose.LocalActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

@Composable
internal fun RaltaZoNavHostContent(
    pendingInviteToken: String?,
    onInviteTokenConsumed: () -> Unit,
    navController: NavHostController,
    uiState: SearchUiState,
    viewModel: MainViewModel,
) {
    // Keyed on the token, the effect cancels its previous run and restarts whenever the token
    // changes, including a change to null.
    LaunchedEffect(pendingInviteToken) {
        handleInviteToken(
            token = pendingInviteToken,
            viewModel = viewModel,
            navController = navController,
            onInviteTokenConsumed = onInviteTokenConsumed,
        )
    }

    // Single top results screen, popping back to the start destination while keeping its state.
    val navigateToResults: () -> Unit = {
        navController.navigate("results") {
            // Navigating to results while it is already on top reuses that entry instead of
            // stacking a second copy.
            launchSingleTop = true
            restoreState = true
            // Everything above home is popped with its state saved, so the back stack stays home
            // then results, and restoreState brings back any results state saved by an earlier
            // pop.
            popUpTo(navController.graph.findStartDestination().id) {
                saveState = true
            }
        }
    }

    NavHost(
        navController = navController,
        startDestination = "home",
    ) {
        // Home, type entry and settings receive the state wrapped by rememberUpdatedState, while
        // results and the list screen receive the plain snapshot value.
        composable("home") {
            ActionHubRoute(
                viewModel = viewModel,
                uiState = rememberUpdatedState(uiState),
                navController = navController,
            )
        }

        composable("results") {
            ResultsScreen(
                onOpenSettings = { navController.navigate("settings") },
                viewModel = viewModel,
                uiState = uiState,
            )
        }

        // The same navigateToResults lambda is handed to typed entry, photo capture and barcode
        // scan, so all three land on results with an identical back stack.
        composable("type_entry") { entry ->
            TypePromptRoute(
                scope = this,
                entry = entry,
                viewModel = viewModel,
                uiState = rememberUpdatedState(uiState),
                navController = navController,
                navigateToResults = navigateToResults,
            )
        }

        composable("photo_capture") {
            PhotoCaptureScreen(
                viewModel = viewModel,
                onOpenSettings = { navController.navigate("settings") },
                onMoveToResults = navigateToResults,
            )
        }

        composable("barcode_scan") {
            BarcodeScanScreen(
                viewModel = viewModel,
                onOpenSettings = { navController.navigate("settings") },
                onMoveToResults = navigateToResults,
            )
        }

        composable("settings") { entry ->
            // The route reads the state through a State, so it recomposes with every change.
            AppSettingsRoute(
                scope = this,
                entry = entry,
                viewModel = viewModel,
                uiState = rememberUpdatedState(uiState),
                navController = navController,
            )
        }

        composable("list_detail") {
            // Leaving the list screen (not a configuration change) drops the open list, so the next
            // list opened never shows this one's items, suggestions or matches.
            val activity = LocalActivity.current
            // With the key Unit the effect is set up once while this destination is composed, and
            // onDispose runs when it leaves composition.
            DisposableEffect(Unit) {
                // A null activity counts as not changing configuration, so the selected list is
                // cleared in that case too.
                onDispose { if (activity?.isChangingConfigurations != true) viewModel.clearSelectedShoppingList() }
            }
            ListDetailScreen(
                uiState = uiState,
                viewModel = viewModel,
                onBack = PopBackAction(navController),
            )
        }
    }

    // Because the dialog sits outside the NavHost, it appears over whichever destination is
    // showing and stays until the view model clears the pending action.
    uiState.pendingDuplicateListAction?.let {
        // Dismissing the dialog from outside calls the same handler as Cancel, and both buttons
        // are disabled while shopping lists or a list's detail are loading.
        AlertDialog(
            onDismissRequest = viewModel::dismissPendingDuplicateListAction,
            confirmButton = {
                TextButton(
                    onClick = viewModel::confirmPendingDuplicateListAction,
                    enabled = !uiState.isLoadingShoppingLists && !uiState.isLoadingShoppingListDetail,
                ) {
                    Text("Increase")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = viewModel::dismissPendingDuplicateListAction,
                    enabled = !uiState.isLoadingShoppingLists && !uiState.isLoadingShoppingListDetail,
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Item already in list") },
            text = {
                Text(
                    trf(
                        "\"%s\" already exists in this list. Increase the count?",
                        it.existingItemName,
                    ),
                )
            },
        )
    }
}
