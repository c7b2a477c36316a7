package com.raltazo.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.raltazo.stub.BackendStub
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the backend stand-in, stores its URL and key in the app's settings and launches
 * MainActivity as Android would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var backend: BackendStub
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: Application get() = ApplicationProvider.getApplicationContext()

    open val googleClientId: String? = BuildConfig.GOOGLE_WEB_CLIENT_ID.ifBlank { null }

    @Before
    fun startBackend() {
        resetComposeDispatchers()
        // Robolectric gives each test a new Application, but AndroidViewModelFactory keeps the
        // first one in a static, so later tests' view models would read the first test's settings.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        backend = BackendStub.start(googleClientId = googleClientId, sourceDelayMillis = 50)
        val prefs = AppPrefs(app)
        prefs.saveSettings(prefs.loadSettings().copy(baseUrl = backend.baseUrl, apiKey = backend.apiKey))
    }

    @After
    fun stopBackend() {
        if (::scenario.isInitialized) scenario.close()
        backend.stop()
    }

    fun launch(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        compose.waitForIdle()
    }

    /** The view model's state, as the activity holds it. */
    val state: SearchUiState
        get() {
            var current: SearchUiState? = null
            scenario.onActivity { current = ViewModelProvider(it)[MainViewModel::class.java].uiState.value }
            return current!!
        }

    fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000): SemanticsNodeInteraction {
        waitUntil(timeoutMillis) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodesWithText(text, substring = substring)[0]
    }

    /** Clicks the control showing [text] once it is enabled: some stay disabled while the app loads. */
    fun clickWhenEnabled(text: String) {
        val enabledControl = androidx.compose.ui.test.hasText(text) and isEnabled()
        waitUntil { compose.onAllNodes(enabledControl).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(enabledControl).performScrollTo().performClick()
    }

    fun hasText(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Runs the main looper before each check, so the app's work posted there (view model
     * coroutines, effects) goes on while a test waits on the stand-in. On a timeout, prints the
     * app's state and screen, so a failure shows where the app stood.
     */
    fun waitUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        try {
            compose.waitUntil(timeoutMillis) {
                ShadowLooper.idleMainLooper()
                condition()
            }
        } catch (timeout: ComposeTimeoutException) {
            runCatching { println(state) }
            runCatching { println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)) }
            throw timeout
        }
    }

    /** Links a Google account to a session over plain HTTP against the stand-in; returns the session. */
    fun signUp(email: String, name: String, session: String = "session-$name"): String {
        http("POST", "auth/exchange", mapOf("provider" to "google", "id_token" to "stub-google:$email:$name"), session)
        return session
    }

    /** A plain HTTP call to the stand-in, as another device of the given session would make it. */
    fun http(method: String, path: String, body: Any?, session: String): Any? {
        val connection = URL(backend.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("X-Api-Key", backend.apiKey)
        connection.setRequestProperty("X-Session-Id", session)
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        }
        val code = connection.responseCode
        val text = (if (code < 400) connection.inputStream else connection.errorStream).use { it.readBytes().decodeToString() }
        check(code < 400) { "$method $path: $code $text" }
        return Gson().fromJson(text, Any::class.java)
    }

    /**
     * Robolectric clears the main looper between tests while Compose's UI dispatcher still believes
     * a dispatch is scheduled, so the next test never gets idle: clear those flags.
     */
    private fun resetComposeDispatchers() {
        listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread).forEach { context ->
            val dispatcher = context[ContinuationInterceptor] ?: return@forEach
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { name ->
                runCatching {
                    dispatcher.javaClass.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
                }
            }
        }
    }
}
