/*
 * Draws the shopping-lists section inside a column. It shows a small spinner during the first
 * load, a hint when there are no lists, and otherwise one card per list. Each card hands its
 * clicks to helper actions. A card's overflow menu is open only while that card's list id equals
 * expandedListMenuId, so storing another id moves the open menu to that card. The menu items come
 * from ShoppingListMenuContent, which writes the invite and delete state that sits outside this
 * class.
 */
package com.raltazo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders one card per shopping list: name, who it is shared with and its estimated cost, a rename
 * button and a menu. Menu and dialog state lives in the passed MutableStates, so the dialogs can
 * read what a card's menu selected.
 */
internal class ShoppingListCardsContent(
    private val state: SearchUiState,
    private val onOpenList: (String) -> Unit,
    private val editingListId: MutableState<String?>,
    private val expandedListMenuId: MutableState<String?>,
    private val inviteListId: MutableState<String>,
    private val showInviteDialog: MutableState<Boolean>,
    private val pendingDeleteListId: MutableState<String?>,
    private val pendingDeleteListName: MutableState<String>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The spinner appears only while loading with nothing to show yet; during a reload that
        // already has lists, the existing cards stay on screen.
        if (state.isLoadingShoppingLists && state.shoppingLists.isEmpty()) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else if (state.shoppingLists.isEmpty()) {
            // Not loading and no lists: show a hint, passing tr the English text first and the
            // Slovenian text second.
            Text(
                tr(
                    "Use the button below to create a shared list, then invite family or roommates by email.",
                    "Uporabi spodnji gumb za ustvarjanje skupnega seznama, nato povabi družino ali sostanovalce po e-pošti."
                ),
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // Cards follow the order of state.shoppingLists; the accent colour derived from
            // summary.color sets the title colour, the card tint and the border.
            state.shoppingLists.forEach { summary ->
                val listAccentColor = listAccentColor(summary.color)
                // A list missing from sharedWithByListId counts as shared with nobody, so the
                // joined text is empty; two names A and B give "A, B".
                val sharedWith = state.sharedWithByListId[summary.listId].orEmpty()
                val sharedWithText = sharedWith.joinToString(", ")
                // A tap anywhere on the card opens the list; the border uses the accent colour at
                // 0.22 alpha.
                Card(
                    onClick = openListClick(onOpenList, summary),
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    colors = CardDefaults.cardColors(containerColor = listTintColor(listAccentColor)),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    border = BorderStroke(1.dp, listAccentColor.copy(alpha = 0.22f))
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the text column the width left after the two icon
                        // buttons, which pushes the buttons to the right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(summary.name, style = MaterialTheme.typography.titleMedium, color = listAccentColor)
                            // With no sharers, the shared-with line is left out entirely instead
                            // of showing an empty row.
                            if (sharedWithText.isNotEmpty()) {
                                Text(sharedWithText, style = MaterialTheme.typography.bodySmall)
                            }
                            // The estimate line appears only when a cost exists for this list id,
                            // and trf puts that cost into the %s placeholder.
                            state.estimatedCostByListId[summary.listId]?.let { estimatedCost ->
                                Text(
                                    trf("Estimated: %s", estimatedCost),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        // The rename click gets the shared editingListId state together with this
                        // card's summary.
                        IconButton(onClick = editListClick(summary, editingListId)) {
                            Icon(Icons.Default.Edit, contentDescription = tr("Rename list", "Preimenuj seznam"))
                        }
                        // Per-list overflow menu, open while its list id is the expanded one
                        Box {
                            IconButton(onClick = ExpandListMenuAction(summary, expandedListMenuId)) {
                                Icon(Icons.Default.MoreVert, contentDescription = tr("List menu", "Meni seznama"))
                            }
                            // expanded is computed from the shared id, not kept per card, so
                            // another card's expand closes this menu, and dismissing it clears the
                            // id.
                            DropdownMenu(
                                expanded = expandedListMenuId.value == summary.listId,
                                onDismissRequest = CollapseListMenuAction(expandedListMenuId)
                            ) {
                                // A new ShoppingListMenuContent is built on each recomposition and
                                // called with the DropdownMenu's ColumnScope receiver.
                                ShoppingListMenuContent(
                                    expandedListMenuId,
                                    inviteListId,
                                    summary,
                                    showInviteDialog,
                                    pendingDeleteListId,
                                    pendingDeleteListName
                                )(this)
                            }
                        }
                    }
                }
            }
        }
    }
}
