package com.raltazo.app

/**
 * Click handler that passes only the invite's id to the decline callback.
 */
internal class DeclinePendingInviteAction(
    val onDeclinePendingInvite: (String) -> Unit,
    val invite: IncomingShoppingListInvite,
) : Function0<Unit> {
    override fun invoke() {
        onDeclinePendingInvite(invite.inviteId)
    }
}
