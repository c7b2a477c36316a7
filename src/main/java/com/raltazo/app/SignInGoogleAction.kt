package com.raltazo.app

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Resets the shopping session, then signs in with Google and exchanges an id token.
 *
 * [invoke] hides the overflow menu, clears credential state and resets shopping identity, then runs
 * the Google sign-in via [launchGoogleIdSignIn]. On success it calls [onExchangeAuthProviderToken]
 * with [AuthProvider.GOOGLE]. If sign-in fails, the reset stays in place and a snackbar is shown.
 */
internal class SignInGoogleAction(
    private val scope: CoroutineScope,
    private val showMenu: MutableState<Boolean>,
    private val context: Context,
    private val onResetShoppingIdentity: (String) -> Unit,
    private val onExchangeAuthProviderToken: (AuthProvider, String) -> Unit,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Hide the overflow menu.
        showMenu.value = false
        // Google sign-in is suspending; run reset and credential flow in the coroutine scope.
        scope.launch {
            // Clear the stored Google credential state before signing in again.
            clearGoogleCredentialState(context)
            // The reset runs before sign-in, so a cancelled or failed sign-in leaves the user
            // signed out rather than on the previous account.
            onResetShoppingIdentity(
                "Session cleared. Sign in with another Google account.",
            )
            // Only sign-in and the exchange are guarded; a throw from clearing or resetting ends
            // the coroutine without a snackbar.
            try {
                // Open the Google sign-in and obtain an id token for the chosen account.
                val idToken = launchGoogleIdSignIn(context)
                // An exception thrown by the exchange callback is also caught and shown as a
                // sign-in failure.
                onExchangeAuthProviderToken(AuthProvider.GOOGLE, idToken)
            } catch (e: Exception) {
                // Reset already ran above; only the sign-in step failed.
                snackbarHostState.showSnackbar(
                    e.message ?: "Google sign-in failed.",
                )
            }
        }
    }
}
