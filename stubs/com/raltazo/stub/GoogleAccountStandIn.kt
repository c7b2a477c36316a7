// A stand-in for Google's account service, which can't be had under Robolectric: no Play services,
// no Google account on the device, no account picker. It plays Android's credential service (the
// system service behind android.credentials.CredentialManager, which androidx.credentials uses on
// Android 14 and later), and answers a Google id token request the way Google's provider would
// after the user picked an account: with a Google ID token credential for the account the run
// names. The app's own launchGoogleIdSignIn / clearGoogleCredentialState run unchanged, through
// androidx.credentials and the framework's CredentialManager, down to this service.
//
// The id token is "stub-google:<email>:<display name>", the form the backend stand-in's exchange
// accepts (BackendStub).
//
// Use, inside a Robolectric test, before the activity is launched (the service is looked up when
// the app first asks for it):
//   GoogleAccountStandIn.install("ana@example.com", "Ana")  // the account the picker returns
//   GoogleAccountStandIn.pick("bor@example.com", "Bor")     // another account, e.g. to switch
//   GoogleAccountStandIn.install(null)                      // no Google account: NoCredentialException
package com.raltazo.stub

import android.content.Context
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.IClearCredentialStateCallback
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.os.ICancellationSignal
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.shadows.ShadowServiceManager

object GoogleAccountStandIn {
    class Account(val email: String, val displayName: String) {
        /** The id token Google would issue for this account, in the backend stand-in's form. */
        val idToken: String get() = "stub-google:$email:$displayName"
    }

    /** The account the picker returns; null means the device has no Google account. */
    @Volatile
    var account: Account? = null
        private set

    /** How many id tokens were handed out and how many times the app cleared its credential state. */
    @Volatile
    var signIns = 0
        private set

    @Volatile
    var clears = 0
        private set

    /**
     * Puts this stand-in in place of the system credential service for the current Robolectric
     * test and names the account it signs in (null: none). Counters start again at zero.
     */
    fun install(email: String?, displayName: String? = email?.substringBefore('@')) {
        pick(email, displayName)
        signIns = 0
        clears = 0
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, Service)
    }

    /** Names the account the next sign-in returns, as if the user picked another one. */
    fun pick(email: String?, displayName: String? = email?.substringBefore('@')) {
        account = email?.let { Account(it, displayName ?: it) }
    }

    private object Service : ICredentialManager.Default() {
        override fun executeGetCredential(
            request: GetCredentialRequest,
            callback: IGetCredentialCallback,
            callingPackage: String?,
        ): ICancellationSignal? {
            val wantsGoogleIdToken = request.credentialOptions.any {
                it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            }
            val picked = account
            when {
                !wantsGoogleIdToken -> callback.onError(
                    GetCredentialException.TYPE_NO_CREDENTIAL,
                    "No credential of the requested type.",
                )
                picked == null -> callback.onError(
                    GetCredentialException.TYPE_NO_CREDENTIAL,
                    "No Google account on this device.",
                )
                else -> {
                    signIns++
                    val credential = GoogleIdTokenCredential.Builder()
                        .setId(picked.email)
                        .setIdToken(picked.idToken)
                        .setDisplayName(picked.displayName)
                        .build()
                    callback.onResponse(GetCredentialResponse(Credential(credential.type, credential.data)))
                }
            }
            return null
        }

        override fun clearCredentialState(
            request: ClearCredentialStateRequest,
            callback: IClearCredentialStateCallback,
            callingPackage: String?,
        ): ICancellationSignal? {
            // The device keeps its accounts; only the app's sign-in state is forgotten.
            clears++
            callback.onSuccess()
            return null
        }
    }
}
