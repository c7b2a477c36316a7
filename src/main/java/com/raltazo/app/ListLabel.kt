package com.raltazo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button label for a shopping list, prefixed when the list is the selected one
internal fun listLabel(
    selected: Boolean,
    list: ShoppingListSummary
): @Composable RowScope.() -> Unit = {
    val label = if (selected) {
        "${tr("Selected", "Izbrano")}: ${list.name}"
    } else {
        // Unselected lists show the name alone, so only the prefix marks the selected list.
        list.name
    }

    Text(text = label)
}
