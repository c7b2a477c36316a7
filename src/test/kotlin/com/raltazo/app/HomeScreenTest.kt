package com.raltazo.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.raltazo.stub.GoogleAccountStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeScreenTest : AppTestBase() {

    @Test
    fun createRenameAndDeleteAList() {
        // Lists need a linked account, so the app is signed in before the New list button is used.
        launchSignedIn()
        clickWhenEnabled("New list")
        compose.onNodeWithText("List name").performTextInput("Groceries")
        compose.onNodeWithText("Create").performClick()
        waitUntil { backend.shoppingLists().map { it["name"] } == listOf("Groceries") }
        waitForText("Groceries")

        // The rename control is reached by its content description and scrolled into view first.
        compose.onNodeWithContentDescription("Rename list").performScrollTo().performClick()
        compose.onNodeWithText("List name").performTextClearance()
        compose.onNodeWithText("List name").performTextInput("Weekend")
        compose.onNodeWithText("Save").performClick()
        waitUntil { backend.shoppingLists().single()["name"] == "Weekend" }
        waitForText("Weekend")

        compose.onNodeWithContentDescription("List menu").performScrollTo().performClick()
        compose.onNodeWithText("Delete list").performClick()
        waitForText("Delete list?")
        compose.onNodeWithText("Delete").performClick()
        // Deleting archives the list on the backend instead of removing it, so the record is still
        // there.
        waitUntil { backend.shoppingLists().single()["archived"] == true }
        waitUntil { state.shoppingLists.isEmpty() }
        // With no active lists left, home falls back to its empty-state hint.
        waitForText("Use the button below to create a shared list, then invite family or roommates by email.")
    }

    @Test
    fun joinAListByItsCode() {
        val bor = signUp("bor@example.com", "Bor")
        val listId = createList(bor, "Bor's party")
        val code = (http("POST", "shopping-lists/$listId/invites", emptyMap<String, Any>(), bor) as Map<*, *>)["code"] as String
        launchSignedIn()

        // The code field sits inside the pending invites section.
        click("Pending invites")
        compose.onNodeWithText("Invite code").performTextInput(code)
        compose.onNodeWithText("Join").performClick()

        waitForText("Bor's party")
        // Joining adds Ana as the second member of Bor's list.
        assertEquals(2, (backend.shoppingLists().single()["members"] as List<*>).size)
    }

    @Test
    fun acceptOneInviteAndDeclineAnother() {
        val bor = signUp("bor@example.com", "Bor")
        val accepted = createList(bor, "Accepted list")
        val declined = createList(bor, "Declined list")
        // Both invites go to Ana's address, the account launchSignedIn links.
        http("POST", "shopping-lists/$accepted/invites/email", mapOf("email" to "ana@example.com"), bor)
        http("POST", "shopping-lists/$declined/invites/email", mapOf("email" to "ana@example.com"), bor)
        launchSignedIn()
        // Both email invites reach the app's state before the notice counting them appears.
        waitUntil { state.incomingPendingInvites.size == 2 }
        waitForText("2 pending invites waiting for you.")

        click("Pending invites")
        // The Accept buttons appear in the state's order, so the list name's position in that
        // order picks the matching button.
        val order = state.incomingPendingInvites.map { it.listName }
        compose.onAllNodesWithText("Accept")[order.indexOf("Accepted list")].performScrollTo().performClick()
        waitUntil { state.incomingPendingInvites.size == 1 }
        // After one accept, only one Decline button is left, so a single-node lookup finds it.
        compose.onNodeWithText("Decline").performScrollTo().performClick()
        // The accept reloads the lists, so the test waits for that load too before reading
        // shoppingLists.
        waitUntil { state.incomingPendingInvites.isEmpty() && !state.isLoadingShoppingLists }

        assertEquals(listOf("Accepted list"), state.shoppingLists.map { it.name })
        val members = backend.shoppingLists().associate { it["list_id"] to (it["members"] as List<*>).size }
        // The declined list keeps only Bor, and the accepted one gains Ana.
        assertEquals(mapOf(accepted to 2, declined to 1), members)
        // No invites remain pending for the app's session on the backend either.
        assertEquals(emptyList<Any>(), http("GET", "invites/pending", null, sessionOfApp()))
    }

    @Test
    fun pickStoresThroughTheCountryFilter() {
        launch()
        waitUntil { state.availableStores.size == 5 }
        click("Selected stores")
        waitForText("Choose stores")
        // Clear deselects every store, so the later counts start from zero.
        compose.onNodeWithText("Clear").performScrollTo().performClick()
        compose.onNodeWithText("All countries").performScrollTo().performClick()
        compose.onNodeWithText("Slovenia").performClick()
        // Select all acts only on the stores the Slovenia filter shows: 2 of 5.
        compose.onNodeWithText("Select all").performScrollTo().performClick()
        waitForText("Showing 2 of 5 stores, 2 selected")
        // The picker opens on the selected stores; browsing all lists every row with its checkbox.
        compose.onNodeWithText("Browse all").performScrollTo().performClick()
        // Clicking the Lipa Market row toggles it off, which leaves 1 of the 2 selected.
        compose.onNodeWithText("Lipa Market").performScrollTo().performClick()
        waitForText("Showing 2 of 5 stores, 1 selected")
        compose.onNodeWithText("Apply").performClick()

        // Apply writes the one remaining store id into the search form.
        waitUntil { state.form.selectedSourceIds == listOf("sava_tech_si") }
        // The home chip shows the selection as selected/total.
        waitForText("1/5")
    }

    @Test
    fun switchTheLanguageToSlovenian() {
        launch()
        // The language control's label contains the code, hence the substring match.
        compose.onNodeWithText("EN", substring = true).performClick()
        compose.onNodeWithText("Slovenščina", substring = true).performClick()
        waitForText("Iskanje z besedilom")
        assertTrue(hasText("Nov seznam"))
        // The choice is persisted in the app's settings, not only applied to the screen.
        assertEquals("sl", AppPrefs(app).loadSettings().appLanguageCode)
    }

    @Test
    fun sendFeedbackButNotAnEmptyMessage() {
        launch()
        click("Send us feedback")
        // A message of only spaces counts as empty, so the send button stays disabled.
        compose.onNodeWithText("Message").performScrollTo().performTextInput("   ")
        compose.onNodeWithText("Send feedback").performScrollTo().assertIsNotEnabled()

        compose.onNodeWithText("Contact email (optional)").performScrollTo().performTextInput("Ana@Example.com")
        compose.onNodeWithText("Message").performScrollTo().performTextInput("Barcode search is great")
        click("Send feedback")
        waitUntil { backend.feedbackReports().size == 1 }
        val report = backend.feedbackReports().single()
        assertEquals("Barcode search is great", report["message"])
        // The email is stored in lower case.
        assertEquals("ana@example.com", report["email"])
        waitUntil { state.feedbackNotice != null }
        click("Dismiss")
        waitUntil { state.feedbackNotice == null }
    }

    @Test
    fun feedbackWithABadEmailOrABlankMessageIsNotSent() {
        launch()
        // onActivity runs on the main thread, so the view model's validation errors can be read
        // right after each call.
        scenario.onActivity {
            val viewModel = ViewModelProvider(it)[MainViewModel::class.java]
            viewModel.submitFeedbackReport("ana-at-example", "Hello")
            assertEquals("Enter a valid email or leave it empty.", viewModel.uiState.value.feedbackError)
            viewModel.submitFeedbackReport("", "  \n ")
            assertEquals("Feedback message is required.", viewModel.uiState.value.feedbackError)
        }
        compose.waitForIdle()
        assertTrue(backend.feedbackReports().isEmpty())
    }

    @Test
    fun removeAPriceAlert() {
        launchSignedIn()
        // The alert is created over HTTP after the app has started, so the app only sees it once
        // the lists are refreshed.
        val alert = mapOf("offer_title" to "Alpine fresh milk", "offer_url" to backend.offerUrl("lipa-milk"), "target_price" to 0.5)
        http("POST", "price-alerts", alert, sessionOfApp())
        compose.onNodeWithContentDescription("Lists menu").performScrollTo().performClick()
        compose.onNodeWithText("Refresh").performClick()
        waitForText("Alpine fresh milk")

        click("Remove")
        waitUntil { backend.priceAlerts().isEmpty() }
        // After removal, the alert disappears from the screen and from the view model's active
        // alerts.
        waitUntil { !hasText("Alpine fresh milk") }
        assertFalse(state.activePriceAlerts.any { it.itemNameSnapshot == "Alpine fresh milk" })
    }

    // ---- helpers ----

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * The session id the app uses, read from the same preferences.
     */
    private fun sessionOfApp() = AppPrefs(app).loadOrCreateSessionId()

    /** Starts the app and links Ana's Google account through the lists sign-in dialog. */
    private fun launchSignedIn() {
        // The Google sign-in the dialog starts returns Ana.
        GoogleAccountStandIn.install("ana@example.com", "Ana")
        launch()
        // Signed out, New list opens the sign-in dialog instead of creating a list.
        clickWhenEnabled("New list")
        waitForText("Sign in to use lists")
        compose.onNodeWithText("Sign in with Google").performClick()
        // The test waits for both the linked provider and the list load that follows the sign-in,
        // so the lists section is in its signed-in form.
        waitUntil {
            state.shoppingProfile?.linkedProviders?.contains("google") == true && !state.isLoadingShoppingLists
        }
        waitForText("Shared lists, invites and their totals.")
    }

    private fun createList(session: String, name: String) =
        (http("POST", "shopping-lists", mapOf("name" to name), session) as Map<*, *>)["list_id"] as String
}
