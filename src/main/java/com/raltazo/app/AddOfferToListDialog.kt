/*
 * Collects one shopping item from an offer and sends it to a list in one of two ways. The
 * existing-list path needs a list picked from the buttons, and the new-list path takes a typed
 * name. All form state lives in this composable and is keyed on the offer URL, so it starts over
 * whenever the dialog shows a different offer. The field handlers, the suggestion handler and both
 * add actions are given the same state holders.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Adds an offer to a list: the item's name, quantity, unit and store (the name starts as the
 * offer's title, the store as its store), then either one of the existing lists or a new list by
 * name. Both callbacks get (list id or new list name, item name, quantity, unit, store).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AddOfferToListDialog(
    offer: OfferResult,
    defaultStore: String,
    lists: List<ShoppingListSummary>,
    suggestions: List<ShoppingListItemSuggestion>,
    onAddToExisting: (String, String, String, String, String) -> Unit,
    onCreateAndAdd: (String, String, String, String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every remember here uses offer.url as its key. For the same offer the typed values survive
    // recomposition; for a new URL they are rebuilt from their defaults.
    val selectedListId = remember(offer.url) { mutableStateOf("") }
    val newListName = remember(offer.url, calculation = NewListNameDefault)
    // The offer title is cut to its first 220 characters, so a 300-character title starts the
    // field with 220 characters; the store is cut to 80 the same way below.
    val itemName = remember(offer.url) { mutableStateOf(offer.title.take(220)) }
    val quantity = remember(offer.url, calculation = QuantityDefault)
    val unit = remember(offer.url, calculation = UnitDefault)
    val store = remember(offer.url) { mutableStateOf(defaultStore.take(80)) }
    // Gets the four item state holders themselves, not their current values, so a picked
    // suggestion can change the fields that the add buttons are built from.
    val onSuggestionSelected = SuggestionSelectHandler(itemName, quantity, unit, store)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Add to list", "Dodaj na seznam")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = itemName.value,
                    onValueChange = ItemNameLimitHandler(itemName),
                    label = { Text(tr("Item name", "Ime izdelka")) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The chip row is drawn only when there are suggestions; with none, the quantity
                // fields follow the name field directly.
                if (suggestions.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        suggestions.forEach { suggestion ->
                            SuggestionChip(
                                onClick = { onSuggestionSelected(suggestion) },
                                label = { Text(suggestion.name) },
                            )
                        }
                    }
                }
                ItemAmountFields(quantity, unit, store, StoreLimitHandler(store))
                // Without any existing lists, the picker and the add-to-selected button are left
                // out, and only the new-list path remains.
                if (lists.isNotEmpty()) {
                    Text(tr("Existing list", "Obstoječi seznam"), style = MaterialTheme.typography.titleSmall)
                    lists.forEach { list ->
                        OutlinedButton(
                            onClick = SelectListAction(list, selectedListId),
                            modifier = Modifier.fillMaxWidth(),
                            content = listLabel(list.listId == selectedListId.value, list),
                        )
                    }
                    // Gets the selection's state holder along with the four item holders; it is
                    // the same selection holder each list button is given through
                    // SelectListAction.
                    Button(
                        onClick = AddToExistingAction(onAddToExisting, selectedListId, itemName, quantity, unit, store),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(tr("Add to selected list", "Dodaj na izbrani seznam"))
                    }
                    HorizontalDivider()
                }
                Text(tr("New list", "Nov seznam"), style = MaterialTheme.typography.titleSmall)
                // Its handler gets only newListName, the one holder the create action uses beyond
                // the item fields.
                OutlinedTextField(
                    value = newListName.value,
                    onValueChange = NewListNameLimitHandler(newListName),
                    label = { Text(tr("List name", "Ime seznama")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = CreateAndAddAction(onCreateAndAdd, newListName, itemName, quantity, unit, store),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(tr("Create list and add", "Ustvari seznam in dodaj"))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(tr("Close", "Zapri")) }
        },
    )
}
