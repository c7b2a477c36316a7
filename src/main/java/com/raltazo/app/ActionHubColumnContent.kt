/*
 * Draws the head of the shopping-lists column: a row with a prominent pending-invites metric and a
 * create-list button, a notice line when invites wait, then the list cards. The class is a
 * composable function object that is invoked with the caller's ColumnScope. Its clicks only write
 * the MutableState values passed in, such as dialog flags and selected list ids, so the screen
 * that owns those states shows the dialogs. The invites and create-list click builders both
 * receive googleLinked and the sign-in dialog flag.
 */
package com.raltazo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ActionHubColumnContent(
    private val pendingInviteCount: Int,
    private val state: SearchUiState,
    private val googleLinked: Boolean,
    private val showCreateListDialog: MutableState<Boolean>,
    private val showListsSignInDialog: MutableState<Boolean>,
    private val showPendingInvitesDialog: MutableState<Boolean>,
    private val onOpenList: (String) -> Unit,
    private val editingListId: MutableState<String?>,
    private val pendingDeleteListId: MutableState<String?>,
    private val pendingDeleteListName: MutableState<String>,
    private val expandedListMenuId: MutableState<String?>,
    private val inviteListId: MutableState<String>,
    private val showInviteDialog: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets this column take whatever width the button leaves in the row.
            Column(modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                MetricPill(
                    label = tr("Pending invites", "Povabila v čakanju"),
                    value = pendingInviteCount.toString(),
                    modifier = Modifier.clickable(
                        onClick = pendingInvitesClick(googleLinked, showPendingInvitesDialog,
                            showListsSignInDialog)
                    ),
                    prominent = true
                )
            }
            // The button stays disabled while state.isLoadingShoppingLists is true.
            OutlinedButton(
                onClick = createListClick(googleLinked, showCreateListDialog, showListsSignInDialog),
                enabled = !state.isLoadingShoppingLists,
                content = createListButtonContent()
            )
        }
        // The notice shows only for a positive count. For example, 0 hides it and 3 gives the text
        // formatted with 3.
        if (pendingInviteCount > 0) {
            Text(
                text = trf("%d pending invites waiting for you.", pendingInviteCount),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The cards content is built and invoked at once with the same columnScope, so the cards
        // lay out in the caller's column below the row.
        ShoppingListCardsContent(
            state,
            onOpenList,
            editingListId,
            expandedListMenuId,
            inviteListId,
            showInviteDialog,
            pendingDeleteListId,
            pendingDeleteListName
        )(columnScope)
    }
}
