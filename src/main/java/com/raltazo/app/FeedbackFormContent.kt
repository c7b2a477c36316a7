/*
 * Renders the feedback form over caller-owned state holders: each field shows its holder's value
 * and routes edits to a handler built from that holder. Submit passes the callback and both
 * holders to one action, enabled only while the message has visible text and nothing is
 * submitting.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Body of the feedback section card: intro text, contact email, message and submit button. */
internal class FeedbackFormContent(
    private val feedbackEmail: MutableState<String>,
    private val feedbackMessage: MutableState<String>,
    private val state: SearchUiState,
    private val onSubmitFeedback: (String, String) -> Unit,
) {
    /**
     * Reads both holders and the submitting flag, so any change to them recomposes the form.
     */
    @Composable
    operator fun invoke() {
        // Only the code "sl" selects the Slovene intro; every other value falls back to English,
        // and the field labels stay English in both cases.
        val language = LocalAppLanguage.current
        Text(
            text = if (language == "sl") "Podeli hrošče, ideje ali grobe robove. Dodamo različico aplikacije, posnetek nastavitev, tvoj kontaktni e-poštni naslov, če ga dodaš, in sporočilo." else "Share bugs, ideas, or rough edges. We attach the app version, settings snapshot, your contact email if you add it, and your message.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // remember keyed on the holder reuses the same handler across recompositions and makes a
        // new one only when a different holder is passed.
        OutlinedTextField(
            value = feedbackEmail.value,
            onValueChange = remember(feedbackEmail) { FeedbackEmailChanged(feedbackEmail) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Contact email (optional)") },
            placeholder = { Text("name@example.com") },
            singleLine = true,
        )
        OutlinedTextField(
            value = feedbackMessage.value,
            onValueChange = remember(feedbackMessage) { FeedbackMessageChanged(feedbackMessage) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Message") },
            placeholder = { Text("What should we improve?") },
            minLines = 4,
            maxLines = 6,
        )
        // A message of only spaces trims to empty and keeps the button disabled.
        Button(
            onClick = remember(onSubmitFeedback, feedbackEmail, feedbackMessage) {
                SubmitFeedbackAction(onSubmitFeedback, feedbackEmail, feedbackMessage)
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = feedbackMessage.value.trim().isNotEmpty() && !state.isSubmittingFeedback,
            content = { FeedbackButtonLabel(state) },
        )
    }
}
