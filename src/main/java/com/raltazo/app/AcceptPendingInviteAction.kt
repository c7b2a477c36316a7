package com.raltazo.app

/**
 * Click handler that passes only the invite's id to the accept callback.
 */
internal class AcceptPendingInviteAction(
    val onAcceptPendingInvite: (String) -> Unit,
    val invite: IncomingShoppingListInvite,
) : Function0<Unit> {
    override fun invoke() {
        onAcceptPendingInvite(invite.inviteId)
    }
}
