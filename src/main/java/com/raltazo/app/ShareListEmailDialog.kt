/*
 * Shows an invite-by-email dialog whose address lives in a remembered holder, so the text survives
 * recomposition but resets whenever the dialog leaves and re-enters composition. Typing goes
 * through a change handler built around that holder, and the confirm button builds its click
 * action from onConfirm and the same holder. The enabled flag is the only guard the caller
 * controls on sending, for example to block a second send while one is in flight. Dismissing
 * outside the dialog and pressing Cancel both call onDismiss.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Asks for the e-mail address to invite to a shopping list. The field starts empty each time the
 * dialog enters composition; onConfirm gets the trimmed address, and the caller decides whether the
 * dialog closes.
 */
@Composable
internal fun ShareListEmailDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    listName: String? = null,
    enabled: Boolean = true,
) {
    // remember has no keys, so the same holder is kept for as long as the dialog stays in
    // composition.
    val email = remember { ShareListEmailDialogEmailState() }
    // onDismissRequest fires on a tap outside the dialog or a back press, and it calls the same
    // onDismiss as the Cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Invite by email", "Povabi po e-pošti")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A missing or blank list name is skipped rather than shown as an empty line.
                if (!listName.isNullOrBlank()) {
                    Text(listName, style = MaterialTheme.typography.titleSmall)
                }
                Text(
                    tr(
                        "The invite shows up in their pending invites once they sign in with this email.",
                        "Povabilo se prikaže med čakajočimi povabili, ko se prijavijo s tem e-poštnim naslovom.",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The field shows whatever email.value holds. Its change handler is remembered per
                // holder, so recomposition does not hand the field a new lambda object each time.
                OutlinedTextField(
                    value = email.value,
                    onValueChange = remember(email) { ShareListEmailDialogEmailChanged(email) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("Email", "E-pošta")) },
                    placeholder = { Text("name@example.com") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
            }
        },
        confirmButton = {
            Button(
                onClick = remember(onConfirm, email) { ShareListEmailDialogConfirm(onConfirm, email) },
                enabled = enabled,
            ) {
                Text(tr("Send invite", "Pošlji povabilo"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr("Cancel", "Prekliči"))
            }
        },
    )
}
