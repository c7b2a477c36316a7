/*
 * Renders the two items of one list's overflow menu: invite by email and delete. Each click first
 * closes the menu by clearing the shared expanded id. It then writes the chosen list into shared
 * state for a dialog to act on. Neither item sends an invite or deletes anything itself.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ShoppingListMenuContent(
    private val expandedListMenuId: MutableState<String?>,
    private val inviteListId: MutableState<String>,
    private val item: ShoppingListSummary,
    private val showInviteDialog: MutableState<Boolean>,
    private val pendingDeleteListId: MutableState<String?>,
    private val pendingDeleteListName: MutableState<String>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = { Text(tr("Invite by email", "Povabi po e-pošti")) },
            onClick = {
                expandedListMenuId.value = null
                inviteListId.value = item.listId
                showInviteDialog.value = true
            }
        )
        // Deletion is only requested here; the confirmation dialog reads the pending id and name
        DropdownMenuItem(
            text = { Text(tr("Delete list", "Izbriši seznam")) },
            onClick = {
                expandedListMenuId.value = null
                PendingDeleteClick(item, pendingDeleteListId, pendingDeleteListName)()
            }
        )
    }
}
