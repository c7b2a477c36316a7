package com.raltazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Card content for a single pending shopping list invite.
@Composable
internal fun PendingInviteContent(
    invite: IncomingShoppingListInvite,
    onDeclinePendingInvite: (String) -> Unit,
    state: SearchUiState,
    onAcceptPendingInvite: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            invite.listName,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        // Prefer the inviter's name, then the invited e-mail, skipping blank values.
        val contact = invite.inviterName?.takeIf { it.isNotBlank() }
            ?: invite.invitedEmail?.takeIf { it.isNotBlank() }
        // Shows a translated placeholder when both the inviter's name and the e-mail are null or
        // blank.
        Text(
            contact ?: tr("Pending invite", "Čakajoče povabilo"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The code line is always shown, whichever contact line appears above it.
        Text(
            trf("Invite code: %s", invite.code),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed on both the callback and the invite, so a new handler is built only when
            // either changes and the button's onClick stays the same object across recompositions.
            val onDecline = remember(onDeclinePendingInvite, invite) {
                DeclinePendingInviteAction(onDeclinePendingInvite, invite)
            }
            // Both buttons are disabled while shopping lists are loading, so neither action fires
            // during that load.
            OutlinedButton(onClick = onDecline, enabled = !state.isLoadingShoppingLists) {
                Text(tr("Decline", "Zavrni"))
            }
            val onAccept = remember(onAcceptPendingInvite, invite) {
                AcceptPendingInviteAction(onAcceptPendingInvite, invite)
            }
            Button(onClick = onAccept, enabled = !state.isLoadingShoppingLists) {
                Text(tr("Accept", "Sprejmi"))
            }
        }
    }
}
