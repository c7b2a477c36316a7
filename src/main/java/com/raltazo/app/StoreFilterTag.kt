package com.raltazo.app

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One store filter of the list detail: the label, and under it the subtitle (the store's subtotal)
 * when there is one.
 */
@Composable
internal fun StoreFilterTag(
    label: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Column {
                Text(label)
                if (subtitle != null) {
                    Text(subtitle, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
    )
}
