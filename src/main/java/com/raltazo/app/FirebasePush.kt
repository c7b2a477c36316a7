/*
 * Sets up Firebase on demand and keeps the device's FCM push token registered with the backend. A
 * token from an explicit fetch or from a refresh callback is trimmed, stored as pending in
 * AppPrefs, and then passed to syncPendingFirebasePushToken. The sync sends the pending token with
 * the session id only when notifications are on, a base URL and API key are set, and that
 * token/session pair differs from the one last registered. initializeFirebasePush creates a
 * FirebaseApp only when none exists, so it can run before every Firebase use.
 */
package com.raltazo.app

import android.content.Context

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val PUSH_PROVIDER_FCM = "fcm"

fun isFirebasePushConfigured(): Boolean = true

fun initializeFirebasePush(context: Context): Boolean {
    if (!isFirebasePushConfigured()) {
        return false
    }
    // An existing app is reused, so repeated calls never initialize Firebase twice.
    if (FirebaseApp.getApps(context).isNotEmpty()) {
        return true
    }
    val options = FirebaseOptions.Builder()
        .setProjectId("YOUR_FIREBASE_PROJECT_ID")
        .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
        .setApiKey("YOUR_FIREBASE_API_KEY")
        .setGcmSenderId("YOUR_GCM_SENDER_ID")
        .build()
    FirebaseApp.initializeApp(context, options)
    return true
}

fun requestAndSyncFirebasePushToken(context: Context) {
    if (!initializeFirebasePush(context)) {
        return
    }
    FirebaseMessaging.getInstance().token
        .addOnCompleteListener { tokenTask ->
            if (!tokenTask.isSuccessful) {
                return@addOnCompleteListener
            }
            // A null result or a whitespace-only token becomes empty and is dropped here.
            val token = tokenTask.result?.trim().orEmpty()
            if (token.isBlank()) {
                return@addOnCompleteListener
            }
            // The token is persisted before syncing, so it stays pending for a later retry if this
            // sync returns early or fails.
            AppPrefs(context).savePendingPushToken(token)
            syncPendingFirebasePushToken(context)
        }
}

fun onFirebasePushTokenUpdated(context: Context, token: String) {
    val normalizedToken = token.trim()
    if (normalizedToken.isBlank()) {
        return
    }
    AppPrefs(context).savePendingPushToken(normalizedToken)
    syncPendingFirebasePushToken(context)
}

fun syncPendingFirebasePushToken(context: Context) {
    if (!initializeFirebasePush(context)) {
        return
    }
    val prefs = AppPrefs(context)
    val pendingToken = prefs.loadPendingPushToken() ?: return
    val state = prefs.loadSettings()
    // While notifications are disabled the token stays pending and is sent on a later sync after
    // they are re-enabled.
    if (!state.appNotificationsEnabled) {
        return
    }
    if (state.baseUrl.isBlank() || state.apiKey.isBlank()) {
        return
    }
    val sessionId = prefs.loadOrCreateSessionId()
    val registeredToken = prefs.loadRegisteredPushToken()
    val registeredSessionId = prefs.loadRegisteredPushSessionId()
    // A new session id with an unchanged token still forces re-registration.
    if (pendingToken == registeredToken && sessionId == registeredSessionId) {
        return
    }
    // The network call runs off the main thread, and the caller gets no result.
    CoroutineScope(Dispatchers.IO).launch {
        // Registration failures are ignored; the pending token is retried on the next sync.
        try {
            WalletRepository().registerPushToken(
                state.baseUrl,
                state.apiKey,
                sessionId,
                BuildConfig.VERSION_NAME,
                pendingToken,
                PUSH_PROVIDER_FCM
            )
            // The registered pair is saved only after a successful call, which is what lets the
            // early-return check skip duplicates.
            prefs.saveRegisteredPushState(pendingToken, sessionId)
        } catch (e: Exception) {
        }
    }
}
