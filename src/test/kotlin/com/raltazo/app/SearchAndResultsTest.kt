/*
 * Drives the whole app under Robolectric and Compose test rules against a stub backend. It covers
 * text, barcode and photo searches, cancelling a running search, and two offer actions that first
 * require Google sign-in. Each test starts the app through launchSettled, acts on the screen, then
 * waits with settle, which advances the main looper's clock so the view model's polling delays
 * pass while the condition is checked. Results are checked both on screen and in the view model's
 * state, and side effects such as offer clicks, price alerts and shopping lists are read back from
 * the stub. Dialog tests use a narrower screen configuration so Compose can go idle.
 */
package com.raltazo.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.time.Duration
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.ContextCompat
import androidx.camera.core.ImageCapture
import androidx.lifecycle.ViewModelProvider
import com.raltazo.stub.BackendStub
import com.raltazo.stub.GoogleAccountStandIn
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen, so every result card of a search is composed and can be ordered by position.
@Config(qualifiers = "w360dp-h1400dp")
class SearchAndResultsTest : AppTestBase() {
    private companion object {
        /**
         * Robolectric's default width: at 360dp and wider, a focused text field in a dialog has the
         * dialog's window laid out again on every frame under Robolectric, and Compose never idles.
         */
        const val NARROW = "w320dp-h1400dp"
    }

    private val groundCoffee = "Ground coffee classic 500 g" // Lipa Market, 5.49 EUR
    private val coffeeBeans = "Coffee beans espresso 1 kg" // Donau Frisch, 13.90 EUR

    @Test
    fun textSearchIsSortedFilteredByStoreAndOpensTheTrackedOffer() {
        // Opens the text search prompt; clicking Search with nothing typed must fail in the app.
        launchSettled()
        compose.onNodeWithText("Search by text").performClick()
        // A blank query is refused and the prompt stays.
        compose.onNodeWithText("Search").performClick()
        waitForText("Enter a text query.")
        assertTrue(hasText("What are you looking for?"))

        runTextSearch("coffee")
        // A smaller top means higher on screen, so the cheaper coffee sits above the dearer one.
        assertTrue(top(groundCoffee) < top(coffeeBeans)) // Price low-high by default
        // The sort control and its menu entries share texts, so the control is picked by its click
        // action and the entry by its popup ancestor.
        compose.onNode(withText("Price low-high") and hasClickAction()).performClick()
        compose.onNode(withText("Price high-low") and hasAnyAncestor(isPopup())).performClick()
        compose.waitForIdle()
        assertTrue(top(coffeeBeans) < top(groundCoffee))

        compose.onNode(withText("All stores") and hasClickAction()).performClick()
        compose.onNode(withText("Lipa Market") and hasAnyAncestor(isPopup())).performClick()
        compose.waitForIdle()
        assertFalse(hasText(groundCoffee))
        assertTrue(hasText(coffeeBeans))

        // Drops activities started earlier, so the one read below is the one this click starts.
        scenario.onActivity { shadowOf(it).clearNextStartedActivities() }
        compose.onNodeWithText(coffeeBeans).performClick()
        // The click is tracked on the backend before the offer opens.
        settle { backend.offerClicks().isNotEmpty() }
        val click = backend.offerClicks().single()
        assertEquals(backend.offerUrl("donau-coffee"), click["offer_url"])
        assertEquals(1.0, click["rank_position"])
        var started: Intent? = null
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        // The offer opens as an ACTION_VIEW intent for the same URL the click tracked.
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals(Uri.parse(backend.offerUrl("donau-coffee")), started!!.data)
    }

    @Test
    fun barcodeSearchWithExactOnlyFindsOnlyTheCode() {
        launchSettled()
        compose.onNodeWithText("Scan a barcode").performClick()
        compose.onNodeWithText("Search").performClick()
        waitForText("Provide a barcode value.")

        // onNode needs exactly one match, so this expects a single text field on the barcode
        // screen and, below, a single switch.
        compose.onNode(hasSetTextAction()).performTextInput("3830001000011")
        compose.onNodeWithText("Exact matches only").assertExists()
        compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        compose.onNodeWithText("Search").performClick()
        waitForText("Results")
        // The results header appears before the search completes, so offers are checked only once
        // the status is completed.
        settle { state.currentStatus == "completed" }
        assertEquals(QueryType.BARCODE, state.form.queryType)
        // Turning the switch on also writes it to the saved settings.
        assertTrue(AppPrefs(app).loadSettings().exactBarcodeOnly)
        // Without exact-only the milk category would add other milks.
        assertEquals(setOf("lipa_market_si", "donau_frisch_at"), state.offers.map { it.source }.toSet())
        assertTrue(state.offers.all { it.title == "Alpine fresh milk 3.5% 1 l" })
        waitForText("Alpine fresh milk 3.5% 1 l")
    }

    @Test
    fun photoSearchRunsFromTheCapturedJpeg() {
        launchSettled()
        compose.onNodeWithText("Search by photo").performClick()
        waitForText("Photo search")
        // The photo of a bunch of bananas, as the camera would have saved it.
        val photo = File.createTempFile("capture", ".jpg", app.cacheDir)
        // A 64 by 64 image of a single colour, written as a JPEG into the app's cache directory.
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, 0xF2D13B)
        ImageIO.write(image, "jpg", photo)
        var moved = false
        val isCapturing = mutableStateOf(true)
        val captureError = mutableStateOf<String?>(null)
        // The capture callback is run by hand, as if the camera had just saved the file, using the
        // activity's view model and main executor.
        scenario.onActivity { activity ->
            val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
            LivePhotoCaptureCallback(
                photo, ContextCompat.getMainExecutor(activity),
                livePhotoCaptured(viewModel) { moved = true }, isCapturing, captureError,
            ).onImageSaved(ImageCapture.OutputFileResults(null))
        }
        // moved is set by the lambda given to livePhotoCaptured, and the search must also have
        // completed.
        settle { moved && state.currentStatus == "completed" }
        assertFalse(isCapturing.value)
        assertNull(captureError.value)
        // The photo file is deleted once it has been used.
        assertFalse(photo.exists())
        assertEquals(QueryType.IMAGE, state.form.queryType)
        assertEquals(listOf("Bananas 1 kg"), state.offers.map { it.title })
    }

    @Test
    fun aRunningSearchCanBeCancelled() {
        // Slow stores, so the search is still running when it is cancelled.
        backend.stop()
        backend = BackendStub.start(googleClientId = googleClientId, sourceDelayMillis = 3_000)
        AppPrefs(app).let { it.saveSettings(it.loadSettings().copy(baseUrl = backend.baseUrl, apiKey = backend.apiKey)) }
        launchSettled()
        compose.onNodeWithText("Search by text").performClick()
        // Does not wait for completion, since the search must still be running to be cancelled.
        runTextSearch("milk", waitForEnd = false)
        waitForText("Searching stores")
        // The search id exists only once the backend has accepted the search; it is needed to ask
        // the backend for the status.
        settle { state.currentSearchId != null }
        val searchId = state.currentSearchId!!
        compose.onNodeWithText("Cancel search").performClick()
        // The backend itself must mark the search cancelled, not only the app.
        settle { backendSearchStatus(searchId) == "cancelled" }
        // Cancelling also ends the app's searching state and removes the progress text and the
        // cancel button.
        assertEquals("cancelled", state.currentStatus)
        assertFalse(state.isSearching)
        assertFalse(hasText("Cancel search"))
        assertFalse(hasText("Searching stores"))
    }

    @Test
    @Config(qualifiers = NARROW)
    fun priceAlertNeedsSignInRefusesABadPriceAndIsSaved() {
        searchCoffeeSignedIn("Set price alert", "In order to use price alerts, you have to be logged in with Google.")
        compose.onAllNodesWithContentDescription("Set price alert")[0].performClick() // Ground coffee, 5.49
        // A price of zero is refused with a message, and nothing reaches the backend.
        inDialog(hasSetTextAction()).performTextInput("0")
        inDialog(withText("Save")).performClick()
        waitForText("Enter a valid alert price.")
        assertTrue(backend.priceAlerts().isEmpty())

        compose.onAllNodesWithContentDescription("Set price alert")[0].performClick()
        // A comma decimal separator is accepted and stored as 4.99.
        inDialog(hasSetTextAction()).performTextInput("4,99")
        inDialog(withText("Save")).performClick()
        settle { backend.priceAlerts().isNotEmpty() }
        val alert = backend.priceAlerts().single()
        assertEquals(4.99, alert["threshold_price"])
        // The alert is tied to the URL of the offer whose icon was clicked.
        assertEquals(backend.offerUrl("lipa-coffee"), alert["offer_url"])
        // After saving, exactly one card shows the edit icon instead of the set icon.
        waitUntil { compose.onAllNodesWithContentDescription("Edit price alert").fetchSemanticsNodes().size == 1 }
    }

    @Test
    @Config(qualifiers = NARROW)
    fun offerIsAddedToANewListThenToThatList() {
        searchCoffeeSignedIn("Add to list", "In order to use lists, you have to be logged in with Google.")
        compose.onAllNodesWithContentDescription("Add to list")[0].performClick() // Ground coffee
        // The list name field is found by its label and scrolled into view inside the dialog.
        inDialog(hasSetTextAction() and withText("List name")).performScrollTo().performTextInput("Weekly")
        inDialog(withText("Create list and add")).performScrollTo().performClick()
        // Waits for the list on the backend and for the app to have loaded it, so the next dialog
        // can offer it.
        settle { backend.shoppingLists().any { it["name"] == "Weekly" } && state.shoppingLists.isNotEmpty() }

        // The second card's dialog now offers the existing list to choose from.
        compose.onAllNodesWithContentDescription("Add to list")[1].performClick() // Coffee beans
        inDialog(withText("Weekly")).performScrollTo().performClick()
        inDialog(withText("Add to selected list")).performScrollTo().performClick()
        // Both coffees end up in the one list.
        settle { (backend.shoppingLists().single()["items"] as List<*>).size == 2 }
        val items = (backend.shoppingLists().single()["items"] as List<*>).map { (it as Map<*, *>)["name"] }
        assertEquals(setOf(groundCoffee, coffeeBeans), items.toSet())
    }

    /**
     * Searches for coffee as an unlinked user, who gets the sign-in dialog from the offer's
     * [action]; it leads to Settings, where the sign-in is, then back to the results.
     */
    private fun searchCoffeeSignedIn(action: String, message: String) {
        GoogleAccountStandIn.install("ana@example.com", "Ana")
        launchSettled()
        compose.onNodeWithText("Search by text").performClick()
        runTextSearch("coffee")
        // For a user not yet signed in, the action shows the sign-in message instead of its own
        // dialog.
        compose.onAllNodesWithContentDescription(action)[0].performClick()
        waitForText(message)
        assertFalse(hasText("Target price (EUR)") || hasText("Create list and add")) // Not the offer's dialog
        compose.onNodeWithText("Open settings").performClick()
        // The sign-in button is used only after the auth providers have loaded.
        settle { state.authProviders.isNotEmpty() && !state.isLoadingAuthProviders }
        compose.onNodeWithText("Sign in with Google").performScrollTo().performClick()
        waitForText("Switch account")
        // Going back from Settings returns to the results, which still show the coffee.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText(groundCoffee)
    }

    /**
     * Restricts a matcher to nodes inside a dialog, since texts such as Save or a list name can
     * also appear behind it.
     */
    private fun inDialog(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.onNode(matcher and hasAnyAncestor(isDialog()))

    private fun runTextSearch(query: String, waitForEnd: Boolean = true) {
        compose.onNode(hasSetTextAction()).performTextInput(query)
        compose.onNodeWithText("Search").performClick()
        // The results header gets a longer wait of 20,000 ms than the other steps.
        settle(20_000) { hasText("Results") }
        if (waitForEnd) {
            // The header shows before the search ends, so completion and the cheaper coffee's card
            // are waited for too.
            settle { state.currentStatus == "completed" }
            settle { hasText(groundCoffee) }
        }
    }

    /**
     * Waits, moving Robolectric's main-looper clock on as it goes, so the view model's poll delays
     * (delay(1_000) between polls) elapse.
     */
    /**
     * Starts the app and waits until the store catalog has loaded and home's list load is over:
     * without a Google account that load ends on its own sign-in error, which must land before a
     * test's own.
     */
    private fun launchSettled() {
        launch()
        settle { state.form.selectedSourceIds.isNotEmpty() && !state.isLoadingShoppingLists }
    }

    /**
     * Each poll advances the main looper by 100 ms of clock time and then checks the condition. A
     * timeout or any other failure is rethrown as an AssertionError carrying the last 1,500
     * characters of the state.
     */
    private fun settle(timeoutMillis: Long = 10_000, condition: () -> Boolean) = try {
        compose.waitUntil(timeoutMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            condition()
        }
    } catch (e: Throwable) {
        throw AssertionError("state: " + state.toString().takeLast(1500), e)
    }

    /**
     * The node's top edge in root coordinates, used to compare the on-screen order of two cards.
     */
    private fun top(text: String): Float = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Reads the search's status straight from the backend's searches endpoint, apart from what the
     * app shows.
     */
    private fun backendSearchStatus(searchId: String): String? =
        (http("GET", "searches/$searchId", null, "test") as Map<*, *>)["status"] as String?
}
