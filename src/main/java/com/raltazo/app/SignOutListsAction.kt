package com.raltazo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Signs out of shopping lists without launching Google credential UI.
 *
 * [invoke] hides the overflow menu, clears the Google credential state, and calls
 * [onResetShoppingIdentity]. Does not open the account sheet.
 */
internal class SignOutListsAction(
    private val scope: CoroutineScope,
    private val showMenu: MutableState<Boolean>,
    private val context: Context,
    private val onResetShoppingIdentity: (String) -> Unit,
) : () -> Unit {
    /**
     * Unlike SignInGoogleAction, no sign-in follows, so the user stays signed out.
     */
    override fun invoke() {
        // Dismiss the overflow menu immediately; sign-out runs as suspend work in the given scope.
        showMenu.value = false
        // Clearing finishes before the reset callback runs; a throw from clearing skips the reset
        // and its message.
        scope.launch {
            // Drop local Google credential state.
            clearGoogleCredentialState(context)
            // Reset the shopping identity with a sign-out message.
            onResetShoppingIdentity("Signed out from lists.")
        }
    }
}
