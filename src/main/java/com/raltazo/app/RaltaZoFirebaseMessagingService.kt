/*
 * Receives Firebase Cloud Messaging callbacks: a new token is logged by length and handed to
 * onFirebasePushTokenUpdated, and an incoming message may become a price-alert notification. A
 * message passes gates in order: the app-notification setting from AppPrefs, then a non-blank
 * body, then an id is chosen and showPriceAlertNotification is called. Title and body each prefer
 * the notification payload over the data map.
 */
package com.raltazo.app

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID

private const val PUSH_LOG_TAG = "WWFirebasePush"

class RaltaZoFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the token length is logged, not the token itself.
        Log.i(PUSH_LOG_TAG, "Received new Firebase token len=${token.length}")
        onFirebasePushTokenUpdated(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.i(
            PUSH_LOG_TAG,
            "FCM message received id=${message.messageId.orEmpty()} dataKeys=${message.data.keys.joinToString(",")}"
        )

        // loadSettings is called on each message, and because let is inline, the return inside it
        // leaves onMessageReceived rather than just the lambda.
        AppPrefs(applicationContext).loadSettings().let { settings ->
            if (!settings.appNotificationsEnabled) {
                Log.i(PUSH_LOG_TAG, "Dropping push notification because app notifications are disabled")
                return
            }
        }

        val titleFromNotification = message.notification?.title?.trim().orEmpty()
        val titleFromData = message.data["title"]?.trim().orEmpty()
        // Example: a blank notification title with data title "Gold" gives "Gold", and both blank
        // gives "Price alert".
        val title = titleFromNotification.ifBlank { titleFromData }.ifBlank { "Price alert" }

        val bodyFromNotification = message.notification?.body?.trim().orEmpty()
        val bodyFromData = message.data["body"]?.trim().orEmpty()
        // The body has no default, so a blank body means the message is dropped.
        val body = bodyFromNotification.ifBlank { bodyFromData }
        if (body.isBlank()) {
            Log.w(PUSH_LOG_TAG, "Dropping push message because body is blank")
            return
        }

        // Prefer the backend id, then the FCM message id, then a random one.
        val backendId = message.data["notification_id"]?.trim().orEmpty()
            .ifBlank { message.messageId?.trim().orEmpty() }
            .ifBlank { UUID.randomUUID().toString() }

        Log.i(PUSH_LOG_TAG, "Showing push notification id=$backendId title=$title")
        showPriceAlertNotification(
            context = applicationContext,
            notificationId = backendId,
            title = title,
            body = body,
        )
    }
}
