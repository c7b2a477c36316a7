package com.raltazo.app

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/**
 * The README's start command: the backend stand-in, its URL and key in the settings, MainActivity
 * launched under Robolectric, and what the first screen shows once the store catalog is loaded.
 */
class StartExample : AppTestBase() {
    @Test
    fun start() {
        launch()
        waitUntil { state.availableStores.isNotEmpty() }
        compose.waitForIdle()
        println("Backend stand-in: ${backend.baseUrl}")
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}
