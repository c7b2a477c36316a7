package com.raltazo.app

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Signs in with Google from the overflow menu without a session reset first.
 *
 * [invoke] hides the menu, runs [launchGoogleIdSignIn], and forwards the Google id token to
 * [onExchangeAuthProviderToken]. Use [SignInGoogleAction] when a session reset should run before
 * signing in.
 */
internal class GoogleSignInAction(
    private val scope: CoroutineScope,
    private val showMenu: MutableState<Boolean>,
    private val context: Context,
    private val onExchangeAuthProviderToken: (AuthProvider, String) -> Unit,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    /**
     * The current session is kept; only onExchangeAuthProviderToken can replace it after a
     * successful sign-in.
     */
    override fun invoke() {
        // Hide the overflow menu before the Google sign-in opens.
        showMenu.value = false
        // ID-token sign-in is suspending work; run it in the given scope.
        scope.launch {
            // A cancelled or failed sign-in leaves the session as it was and shows the exception
            // message, or the fixed fallback when that is null. Exchange callback exceptions are
            // caught here as well.
            try {
                // Open the Google sign-in; returns an id token after the user picks an account.
                val idToken = launchGoogleIdSignIn(context)
                // Forward the token for exchange.
                onExchangeAuthProviderToken(AuthProvider.GOOGLE, idToken)
            } catch (e: Exception) {
                // Show the failure without changing session state here.
                snackbarHostState.showSnackbar(
                    e.message ?: "Google sign-in failed.",
                )
            }
        }
    }
}
