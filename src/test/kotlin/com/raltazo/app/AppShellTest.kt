package com.raltazo.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.google.firebase.messaging.RemoteMessage
import com.raltazo.stub.GoogleAccountStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class AppShellTest : AppTestBase() {

    @Before
    fun grantNotifications() {
        // Every test starts with the notification permission granted. The delivery test revokes it
        // first.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }


    @Test
    fun anInviteLinkJoinsTheListAndOpensIt() {
        val bor = signUp("bor@example.com", "Bor")
        val listId = (http("POST", "shopping-lists", mapOf("name" to "Bor's party"), bor) as Map<*, *>)["list_id"] as String
        val token = (http("POST", "shopping-lists/$listId/invites", emptyMap<String, Any>(), bor) as Map<*, *>)["share_token"]
        // The Google sign-in the app will start returns Ana, so Ana joins Bor's list.
        GoogleAccountStandIn.install("ana@example.com", "Ana")

        // The app opens on this deep link as if the system had delivered it to MainActivity.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("raltazo://invite?token=$token"), app, MainActivity::class.java))
        waitForText("Invite link opened. Sign in with Google to accept the shared list.")
        // The join waits for the Google sign-in.
        clickWhenEnabled("New list")
        // The join runs only after this sign-in completes.
        compose.onNodeWithText("Sign in with Google").performClick()

        // Two members, Bor and Ana, show once the join has gone through and the list is open.
        waitForText("Members (2)")
        assertEquals("Bor's party", state.selectedShoppingList?.name)
        assertEquals(2, (backend.shoppingLists().single()["members"] as List<*>).size)
    }

    @Test
    fun anAppNotificationWaitsForThePermissionThenBecomesASystemNotificationAndIsMarkedDelivered() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The app's own session, linked and holding an alert the stand-in triggers at once.
        val session = AppPrefs(app).loadOrCreateSessionId()
        signUp("ana@example.com", "Ana", session)
        val alert = mapOf("offer_title" to "Alpine fresh milk", "offer_url" to backend.offerUrl("lipa-milk"), "target_price" to 2.0)
        http("POST", "price-alerts", alert, session)
        assertEquals(1, backend.appNotifications().size)

        launch()
        waitUntil { state.pendingAppNotifications.isNotEmpty() }
        compose.waitForIdle()
        // While the permission is denied, the pending notification is neither posted nor marked
        // delivered.
        assertNull(backend.appNotifications().single()["delivered_at"])
        assertTrue(postedNotifications().isEmpty())

        // Granted in the system's settings: the app checks again when it resumes.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Stepping back to STARTED and then to RESUMED runs the activity's resume path, where the
        // permission is checked again.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitUntil { backend.appNotifications().single()["delivered_at"] != null }
        val posted = postedNotifications().single()
        assertEquals("Price alert: Alpine fresh milk", posted.extras.getString(Notification.EXTRA_TITLE))
        // The body is only checked to start with the offer title, so the rest of the text may
        // change.
        assertTrue(posted.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Alpine fresh milk"))
        waitUntil { state.pendingAppNotifications.isEmpty() }
    }

    @Test
    fun aNewFcmTokenReachesTheBackend() {
        // The service is created outside any activity, so this test polls with eventually rather
        // than the Compose-based wait.
        val service = Robolectric.buildService(RaltaZoFirebaseMessagingService::class.java).create().get()
        // The surrounding spaces are trimmed before the token is sent.
        service.onNewToken(" fcm-token-1 ")
        eventually { backend.pushTokens().isNotEmpty() }
        val record = backend.pushTokens().single()
        assertEquals("fcm-token-1", record["token"])
        assertEquals("fcm", record["provider"])
        // The token is registered under the app's own session id.
        assertEquals(AppPrefs(app).loadOrCreateSessionId(), record["session_id"])
        assertEquals(true, record["active"])
    }

    @Test
    fun anFcmMessagePostsANotification() {
        val service = Robolectric.buildService(RaltaZoFirebaseMessagingService::class.java).create().get()
        // A data-only message: the title and body of the notification come from the data entries.
        service.onMessageReceived(
            RemoteMessage.Builder("raltazo@fcm")
                .setMessageId("m-1")
                .addData("notification_id", "ntf_1")
                .addData("title", "Price alert: Milk")
                .addData("body", "Milk costs 0.99 EUR")
                .build(),
        )
        val posted = postedNotifications().single()
        assertEquals("Price alert: Milk", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Milk costs 0.99 EUR", posted.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun anFcmMessageWithABlankBodyOrWithNotificationsOffPostsNone() {
        val service = Robolectric.buildService(RaltaZoFirebaseMessagingService::class.java).create().get()
        // A body of only whitespace posts nothing.
        service.onMessageReceived(RemoteMessage.Builder("raltazo@fcm").addData("title", "Empty").addData("body", "  ").build())
        assertTrue(postedNotifications().isEmpty())

        val prefs = AppPrefs(app)
        // With app notifications switched off in settings, even a message with a real body posts
        // nothing.
        prefs.saveSettings(prefs.loadSettings().copy(appNotificationsEnabled = false))
        service.onMessageReceived(RemoteMessage.Builder("raltazo@fcm").addData("body", "Milk costs 0.99 EUR").build())
        assertTrue(postedNotifications().isEmpty())
    }

    @Test
    fun onlyAnInviteLinkCarriesAToken() {
        // A local helper that builds a view intent for the URI and extracts its token.
        fun token(uri: String) = extractInviteToken(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        // The query value is URL-decoded and then trimmed.
        assertEquals("st.abc", token("raltazo://invite?token=%20st.abc%20"))
        // A token that is blank after decoding gives null.
        assertNull(token("raltazo://invite?token=%20"))
        // Only the invite host carries a token. Another host on the same scheme gives null.
        assertNull(token("raltazo://list?token=st.abc"))
        // Another scheme gives null even when the host and query match.
        assertNull(token("https://invite?token=st.abc"))
        assertNull(extractInviteToken(Intent(Intent.ACTION_MAIN)))
        assertNull(extractInviteToken(null))
    }

    // ---- helpers ----

    private fun postedNotifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Polls the condition on wall-clock time, without Compose. It throws IllegalStateException
     * after the timeout, which is 10 seconds by default.
     */
    private fun eventually(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMillis ms" }
            // Runs the work posted to the main looper, such as callbacks from the service, before
            // the next check.
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }
}
