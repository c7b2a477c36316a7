/*
 * Picks refresh or auth-provider refresh by a flag fixed at construction; rebuild it when the flag
 * changes.
 */
package com.raltazo.app

internal class RefreshOrAuthAction(
    private val listsUnlocked: Boolean,
    private val onRefresh: () -> Unit,
    private val onRefreshAuthProviders: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (listsUnlocked) {
            onRefresh()
        } else {
            onRefreshAuthProviders()
        }
    }
}
