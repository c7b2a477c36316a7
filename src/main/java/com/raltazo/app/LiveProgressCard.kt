package com.raltazo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Progress of the running search: the backend status, a bar of the stores that have answered (or
 * a running bar while the total is unknown) and, when showWarnings is true, the search warnings.
 */
@Composable
internal fun LiveProgressCard(
    state: SearchUiState,
    showWarnings: Boolean,
) {
    val completed = state.progressCompletedSources
    val total = state.progressTotalSources
    SectionCard(
        title = tr("Searching stores", "Iskanje po trgovinah"),
        subtitle = if (completed != null && total != null && total > 0) {
            trf("%d of %d stores answered", completed, total)
        } else {
            tr("Waiting for stores", "Čakanje na trgovine")
        },
    ) {
        if (completed != null && total != null && total > 0) {
            LinearProgressIndicator(
                progress = { completed.toFloat() / total },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        Text(state.currentStatus, style = MaterialTheme.typography.bodySmall)
        if (showWarnings) {
            state.warnings.forEach { warning ->
                Text(warning, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
