/*
 * Renders the content of a feedback button row. While a submission is in progress it shows a small
 * spinner and sending text; otherwise it shows only the send text.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.FeedbackButtonLabel(
    state: SearchUiState,
) {
    // Only the submitting flag picks the branch. A spacer separates the spinner from the text so
    // the row stays compact.
    if (state.isSubmittingFeedback) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text(text = tr("Sending...", "Pošiljam..."))
    } else {
        Text(text = tr("Send feedback", "Pošlji povratne informacije"))
    }
}
