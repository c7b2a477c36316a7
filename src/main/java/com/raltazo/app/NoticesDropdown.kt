/*
 * Shows a card titled with the notice count and a button that toggles whether the notices are
 * listed under it; the toggle starts collapsed.
 */
package com.raltazo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * The search's notices behind a toggle: collapsed it shows only their count.
 */
@Composable
internal fun NoticesDropdown(notices: List<String>) {
    // Held with remember, so the expansion survives recomposition but resets to collapsed when the
    // card leaves the composition.
    val expanded = remember { mutableStateOf(false) }
    SectionCard(title = trf("Notices (%d)", notices.size), subtitle = null) {
        TextButton(onClick = { expanded.value = !expanded.value }) {
            // The icon has no content description, so accessibility services announce only the
            // button's text.
            Icon(if (expanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
            Text(if (expanded.value) tr("Hide notices", "Skrij obvestila") else tr("Show notices", "Prikaži obvestila"))
        }
        if (expanded.value) {
            // With an empty list nothing is listed, even when expanded.
            notices.forEach { notice ->
                Text(notice, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
