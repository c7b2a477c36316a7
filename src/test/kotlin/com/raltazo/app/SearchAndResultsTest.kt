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
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.ContextCompat
import androidx.camera.core.ImageCapture
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.raltazo.stub.BackendStub
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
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
    private val groundCoffee = "Ground coffee classic 500 g" // Lipa Market, 5.49 EUR
    private val coffeeBeans = "Coffee beans espresso 1 kg" // Donau Frisch, 13.90 EUR

    @Test
    fun textSearchIsSortedFilteredByStoreAndOpensTheTrackedOffer() {
        launch()
        settle { state.form.selectedSourceIds.isNotEmpty() }
        compose.onNodeWithText("Search by text").performClick()
        // A blank query is refused and the prompt stays.
        compose.onNodeWithText("Search").performClick()
        waitForText("Enter a text query.")
        assertTrue(hasText("What are you looking for?"))

        runTextSearch("coffee")
        assertTrue(top(groundCoffee) < top(coffeeBeans)) // Price low-high by default
        compose.onNode(withText("Price low-high") and hasClickAction()).performClick()
        compose.onNode(withText("Price high-low") and hasAnyAncestor(isPopup())).performClick()
        compose.waitForIdle()
        assertTrue(top(coffeeBeans) < top(groundCoffee))

        compose.onNode(withText("All stores") and hasClickAction()).performClick()
        compose.onNode(withText("Lipa Market") and hasAnyAncestor(isPopup())).performClick()
        compose.waitForIdle()
        assertFalse(hasText(groundCoffee))
        assertTrue(hasText(coffeeBeans))

        scenario.onActivity { shadowOf(it).clearNextStartedActivities() }
        compose.onNodeWithText(coffeeBeans).performClick()
        settle { backend.offerClicks().isNotEmpty() }
        val click = backend.offerClicks().single()
        assertEquals(backend.offerUrl("donau-coffee"), click["offer_url"])
        assertEquals(1.0, click["rank_position"])
        var started: Intent? = null
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals(Uri.parse(backend.offerUrl("donau-coffee")), started!!.data)
    }

    @Test
    fun barcodeSearchWithExactOnlyFindsOnlyTheCode() {
        launch()
        settle { state.form.selectedSourceIds.isNotEmpty() }
        compose.onNodeWithText("Scan a barcode").performClick()
        compose.onNodeWithText("Search").performClick()
        waitForText("Provide a barcode value.")

        compose.onNode(hasSetTextAction()).performTextInput("3830001000011")
        compose.onNodeWithText("Exact matches only").assertExists()
        compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        compose.onNodeWithText("Search").performClick()
        waitForText("Results")
        settle { state.currentStatus == "completed" }
        assertEquals(QueryType.BARCODE, state.form.queryType)
        assertTrue(AppPrefs(app).loadSettings().exactBarcodeOnly)
        // Without exact-only the milk category would add other milks.
        assertEquals(setOf("lipa_market_si", "donau_frisch_at"), state.offers.map { it.source }.toSet())
        assertTrue(state.offers.all { it.title == "Alpine fresh milk 3.5% 1 l" })
        waitForText("Alpine fresh milk 3.5% 1 l")
    }

    @Test
    fun photoSearchRunsFromTheCapturedJpeg() {
        launch()
        settle { state.form.selectedSourceIds.isNotEmpty() }
        compose.onNodeWithText("Search by photo").performClick()
        waitForText("Photo search")
        // The photo of a bunch of bananas, as the camera would have saved it.
        val photo = File.createTempFile("capture", ".jpg", app.cacheDir)
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, 0xF2D13B)
        ImageIO.write(image, "jpg", photo)
        var moved = false
        val isCapturing = mutableStateOf(true)
        val captureError = mutableStateOf<String?>(null)
        scenario.onActivity { activity ->
            val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
            LivePhotoCaptureCallback(
                photo, ContextCompat.getMainExecutor(activity),
                livePhotoCaptured(viewModel) { moved = true }, isCapturing, captureError,
            ).onImageSaved(ImageCapture.OutputFileResults(null))
        }
        settle { moved && state.currentStatus == "completed" }
        assertFalse(isCapturing.value)
        assertNull(captureError.value)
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
        launch()
        settle { state.form.selectedSourceIds.isNotEmpty() }
        compose.onNodeWithText("Search by text").performClick()
        runTextSearch("milk", waitForEnd = false)
        waitForText("Searching stores")
        settle { state.currentSearchId != null }
        val searchId = state.currentSearchId!!
        compose.onNodeWithText("Cancel search").performClick()
        settle { backendSearchStatus(searchId) == "cancelled" }
        assertEquals("cancelled", state.currentStatus)
        assertFalse(state.isSearching)
        assertFalse(hasText("Cancel search"))
        assertFalse(hasText("Searching stores"))
    }

    private fun runTextSearch(query: String, waitForEnd: Boolean = true) {
        compose.onNode(hasSetTextAction()).performTextInput(query)
        compose.onNodeWithText("Search").performClick()
        waitForText("Results")
        if (waitForEnd) {
            settle { state.currentStatus == "completed" }
            waitForText(groundCoffee)
        }
    }

    /**
     * Waits, moving Robolectric's main-looper clock on as it goes, so the view model's poll delays
     * (delay(1_000) between polls) elapse.
     */
    private fun settle(timeoutMillis: Long = 10_000, condition: () -> Boolean) = try {
        compose.waitUntil(timeoutMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            condition()
        }
    } catch (e: Throwable) {
        throw AssertionError("state: " + state.toString().takeLast(1500), e)
    }

    private var lastState: String? = null

    private fun top(text: String): Float = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun backendSearchStatus(searchId: String): String? {
        val connection = URL(backend.baseUrl + "searches/" + searchId).openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Api-Key", backend.apiKey)
        connection.setRequestProperty("X-Session-Id", "test")
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        return Gson().fromJson(body, Map::class.java)["status"] as String?
    }
}
