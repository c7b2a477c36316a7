package com.raltazo.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.ElevatedSuggestionChip as MaterialElevatedSuggestionChip

/**
 * One suggestion as a chip labelled with its name; a favorite carries a star.
 */
@Composable
internal fun ElevatedSuggestionChip(
    suggestion: ShoppingListItemSuggestion,
    isFavorite: Boolean,
    onClick: () -> Unit,
) {
    MaterialElevatedSuggestionChip(
        onClick = onClick,
        label = { Text(suggestion.name) },
        icon = if (isFavorite) {
            { Icon(Icons.Default.Star, contentDescription = tr("Favorite", "Priljubljeno"), modifier = Modifier.size(18.dp)) }
        } else {
            null
        },
    )
}
