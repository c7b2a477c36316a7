/*
 * Draws an overflow button whose dropdown offers list actions, all driven by MutableState flags
 * and callbacks that the caller owns. Each item changes shared state or calls a callback, so the
 * caller reacts to those changes rather than to return values.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ShoppingListDetailTopBarActions(
    private val showActionsMenu: MutableState<Boolean>,
    private val showEditListDialog: MutableState<Boolean>,
    private val onRefresh: () -> Unit,
    private val showShareDialog: MutableState<Boolean>,
    private val detail: ShoppingListDetail?,
    private val onClearBoughtItems: () -> Unit,
    private val pendingDeleteListId: MutableState<String?>,
    private val pendingDeleteListName: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Box {
            IconButton(onClick = ShowActionsMenuAction(showActionsMenu)) {
                Icon(Icons.Default.MoreVert, contentDescription = "More")
            }
            // The menu's visibility is read from showActionsMenu on each recomposition, so any
            // code that writes that state opens or closes it.
            DropdownMenu(expanded = showActionsMenu.value, onDismissRequest = HideActionsMenuAction(showActionsMenu)) {
                DropdownMenuItem(text = { Text("Edit list") }, onClick = ShowEditListDialogAction(showActionsMenu, showEditListDialog))
                // Deletion only records the target id and name; a null detail sets the id to null
                // and the name to "".
                DropdownMenuItem(text = { Text("Delete list") }, onClick = PrepareDeleteListAction(detail, showActionsMenu, pendingDeleteListId, pendingDeleteListName))
                DropdownMenuItem(text = { Text("Refresh") }, onClick = RefreshFromMenuAction(onRefresh, showActionsMenu))
                // The menu flag is cleared as well as the share flag set, so the dropdown does not
                // stay open behind the share dialog.
                DropdownMenuItem(text = { Text("Share list…") }, onClick = { showActionsMenu.value = false; showShareDialog.value = true })
                // The safe-call chain gives null when detail is missing, and comparing with true
                // turns that into false. For example, items checked [false, true] show the entry,
                // while an empty list or no checked items hides it.
                if (detail?.items?.any { it.checked } == true) {
                    DropdownMenuItem(text = { Text("Clear bought items") }, onClick = { showActionsMenu.value = false; onClearBoughtItems() })
                }
            }
        }
    }
}
