package com.raltazo.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the shopping-list invite flow from the overflow menu.
 *
 * [invoke] hides the menu, then either opens the invite dialog for the first shopping list in
 * [state] or shows a snackbar via [snackbarHostState] when there are no lists yet.
 */
internal class InviteListAction(
    private val state: SearchUiState,
    private val scope: CoroutineScope,
    private val showMenu: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val appLanguage: String,
    private val inviteListId: MutableState<String>,
    private val showInviteDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The state updates run on the caller's thread, and only the snackbar is launched, because
     * showSnackbar suspends.
     */
    override fun invoke() {
        // Close the overflow menu before showing the invite dialog or a snackbar.
        showMenu.value = false
        // This check guards first(), which would throw on an empty list.
        if (state.shoppingLists.isEmpty()) {
            // No list to invite to; prompt the user to create a list first.
            scope.launch {
                // The launched snackbar is not awaited, and this branch leaves inviteListId and
                // the dialog flag unchanged.
                snackbarHostState.showSnackbar(trl(appLanguage, "Create a list first."))
            }
        } else {
            // Default the invite target to the first list.
            inviteListId.value = state.shoppingLists.first().listId
            // Show the invite dialog for the chosen list.
            showInviteDialog.value = true
        }
    }
}
