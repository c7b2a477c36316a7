package com.raltazo.app

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Opens Google's account picker through the Credential Manager and returns the id token of the
 * account the user picks, issued for the web client id the build carries
 * (BuildConfig.GOOGLE_WEB_CLIENT_ID). A cancelled picker, a device without a Google account or a
 * build without a client id throws; the callers show the exception's message.
 */
internal suspend fun launchGoogleIdSignIn(context: Context): String {
    val request = GetCredentialRequest.Builder()
        .addCredentialOption(GetSignInWithGoogleOption.Builder(BuildConfig.GOOGLE_WEB_CLIENT_ID).build())
        .build()
    val credential = CredentialManager.create(context).getCredential(context, request).credential
    if (credential is CustomCredential &&
        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
    ) {
        return GoogleIdTokenCredential.createFrom(credential.data).idToken
    }
    throw IllegalStateException("Google sign-in returned no Google ID token.")
}

/**
 * Tells the credential providers to forget the signed-in account, so the next sign-in shows the
 * account picker again instead of reusing the previous choice.
 */
internal suspend fun clearGoogleCredentialState(context: Context) {
    CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
}
