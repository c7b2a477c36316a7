package com.raltazo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Body of the action hub card: pending-invite pill, create-list button, and the shopping lists or
 * their loading or empty state.
 */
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
    override fun invoke(sectionCard: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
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
            OutlinedButton(
                onClick = createListClick(googleLinked, showCreateListDialog, showListsSignInDialog),
                enabled = (!state.isLoadingShoppingLists),
                content = RowScope_invoke_ico_ic_add()
            )
        }
        // The reminder shows only for a positive count, so zero hides it.
        if (pendingInviteCount > 0) {
            Text(
                text = trf("%d pending invites waiting for you.", pendingInviteCount),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The spinner shows only while loading with no lists yet. Lists already loaded stay
        // visible during a reload instead of being replaced.
        if (state.isLoadingShoppingLists
            &&
            (state.shoppingLists.isEmpty())
        ) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            // Reached only when loading has finished, so this is the real empty state.
            if (state.shoppingLists.isEmpty()) {
                Text(text = tr(
                    "Lists you create or join will show up here.",
                    "Seznami, ki jih ustvariš ali se jim pridružiš, se bodo prikazali tukaj."
                ), style = MaterialTheme.typography.bodyMedium)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    state.shoppingLists.forEach { summary ->
                        CompactShoppingListCard(
                            summary = summary,
                            sharedWithLabel =
                                (state.sharedWithByListId[summary.listId] ?:
                                    emptyList()).joinToString(", "),
                            estimatedCost = state.estimatedCostByListId[summary.listId],
                            onOpen = openListClick(onOpenList, summary),
                            onEdit = editListClick(summary, editingListId),
                            onDelete = PendingDeleteClick(summary, pendingDeleteListId, pendingDeleteListName),
                            // One menu open at a time: the expanded id names the list whose menu
                            // shows.
                            menuExpanded = expandedListMenuId.value == summary.listId,
                            onExpandMenu = ExpandListMenuAction(summary, expandedListMenuId),
                            onDismissMenu = CollapseListMenuAction(expandedListMenuId),
                            menuContent = ShoppingListMenuContent(
                                expandedListMenuId,
                                inviteListId,
                                summary,
                                showInviteDialog,
                                pendingDeleteListId,
                                pendingDeleteListName
                            )
                        )
                    }
                }
            }
        }
    }
}
