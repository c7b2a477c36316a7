/*
 * Shows the Google account controls in a settings column, choosing between the signed-in and
 * signed-out views by `googleLinked`. Every button starts a coroutine on the given `scope`.
 * Sign-in fetches a Google ID token and passes it to `onExchangeAuthProviderToken`, and any
 * failure becomes a snackbar message. Switching account and signing out both clear the stored
 * Google credential and then call `onResetShoppingIdentity` with a status text. When signed out, a
 * hint explains why sign-in is unavailable.
 */
package com.raltazo.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every flag and the state are constructor values, so an instance shows one fixed snapshot and a
 * new instance is needed to show changed flags.
 */
internal class AppSettingsGoogleSection(
    private val googleLinked: Boolean,
    private val state: SearchUiState,
    private val googleConfigured: Boolean,
    private val googleServerConfigured: Boolean,
    private val googleBuildConfigured: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onResetShoppingIdentity: (String) -> Unit,
    private val onExchangeAuthProviderToken: (AuthProvider, String) -> Unit,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    fun ColumnScope.Content() {
        if (googleLinked) {
            Text(
                state.shoppingProfile?.displayName?.takeIf { it.isNotBlank() }
                    ?: tr("Signed in with Google", "Prijavljen z Google računom"),
                style = MaterialTheme.typography.titleSmall,
            )
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Drop the current credential first, then sign in again with another account.
                        clearGoogleCredentialState(context)
                        // The credential is cleared and the identity reset before sign-in starts,
                        // so if the new sign-in fails or is cancelled the user is left signed out,
                        // not on the old account.
                        onResetShoppingIdentity("Session cleared. Sign in with another Google account.")
                        try {
                            // An exception from the suspended token request or from the exchange
                            // callback is caught below, so no token is exchanged after a failed
                            // sign-in.
                            val idToken = launchGoogleIdSignIn(context)
                            onExchangeAuthProviderToken(AuthProvider.GOOGLE, idToken)
                        } catch (error: Exception) {
                            // `showSnackbar` suspends this coroutine until the snackbar is
                            // dismissed, and a generic text is used when the exception has no
                            // message.
                            snackbarHostState.showSnackbar(
                                error.message ?: "Google sign-in failed.",
                            )
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
            ) {
                Text(tr("Switch account", "Zamenjaj račun"))
            }
            // Unlike switching account, this only clears state and never opens a new sign-in.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        clearGoogleCredentialState(context)
                        onResetShoppingIdentity("Signed out from lists.")
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
            ) {
                Text(tr("Sign out", "Odjavi se"))
            }
        } else {
            // Enabled only while `googleConfigured` is true and auth providers are not loading.
            Button(
                onClick = {
                    scope.launch {
                        try {
                            val idToken = launchGoogleIdSignIn(context)
                            onExchangeAuthProviderToken(AuthProvider.GOOGLE, idToken)
                        } catch (error: Exception) {
                            snackbarHostState.showSnackbar(
                                error.message ?: "Google sign-in failed.",
                            )
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = googleConfigured && !state.isLoadingAuthProviders,
            ) {
                Text(tr("Sign in with Google", "Prijavi se z Google računom"))
            }
            // The server check comes first, so with both flags false only the server message
            // shows, and with both true no hint appears.
            if (!googleServerConfigured) {
                Text(
                    tr(
                        "Google sign-in is not configured on this server.",
                        "Google prijava na tem strezniku ni nastavljena.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (!googleBuildConfigured) {
                Text(
                    tr(
                        "Google sign-in is missing from this app build. Rebuild with HOPSIGNAL_GOOGLE_WEB_CLIENT_ID.",
                        "Google prijava manjka v tej gradnji aplikacije. Ponovno zgradi aplikacijo z HOPSIGNAL_GOOGLE_WEB_CLIENT_ID.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
