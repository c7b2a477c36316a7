/*
 * Checks the Settings screen end to end. It covers switches that persist across an activity
 * restart, a health check that reports success and failure and keeps the entered base URL, and
 * Google sign-in, account switching and sign-out with the lists they unlock. restart closes the
 * activity and launches it again, so values must come from saved settings. switch finds a switch
 * by the vertical position of its label, and GoogleAccountStandIn counts sign-ins and clears so
 * each account step can be checked.
 */
package com.raltazo.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.raltazo.stub.GoogleAccountStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h1400dp")
class SettingsTest : AppTestBase() {
    @Test
    fun eachToggleIsSavedAndReadBackAfterARestart() {
        val toggles = listOf(
            "Exact barcode matches only", // off by default, the others on
            "Shake to clear bought items",
            "Move checked items to the bottom",
            "App notifications",
            "Replace matched item names by default",
        )
        launch()
        openSettings()
        // One click flips each switch: the exact-barcode one turns on and the others turn off.
        toggles.forEach { switch(it).performClick() }
        compose.waitForIdle()

        restart()
        openSettings()
        // Checked on screen after the restart, and again in the saved settings below.
        switch(toggles[0]).assertIsOn()
        toggles.drop(1).forEach { switch(it).assertIsOff() }
        val saved = AppPrefs(app).loadSettings()
        assertTrue(saved.exactBarcodeOnly)
        assertFalse(saved.shakeToClearBought || saved.moveCheckedItemsToBottom || saved.appNotificationsEnabled || saved.replaceMatchedItemNameByDefault)
    }

    @Test
    fun healthIsOkThenADeadUrlGivesTheErrorAndIsKept() {
        launch()
        openSettings()
        compose.onNodeWithText("Check server health").performScrollTo().performClick()
        waitForText("Health: ok")

        // A loopback URL that the health check cannot reach, so the check fails.
        val deadUrl = "http://127.0.0.1:9/"
        compose.onNode(hasSetTextAction() and withText("Base URL")).performTextReplacement(deadUrl)
        compose.onNodeWithText("Check server health").performScrollTo().performClick()
        // The failure message carries more text after this prefix.
        waitForText("Health check failed", substring = true)

        restart()
        openSettings()
        // The failing URL is still saved and shown after a restart.
        assertEquals(deadUrl, state.settings.baseUrl)
        compose.onNode(hasSetTextAction() and withText("Base URL")).assert(withText(deadUrl))
    }

    @Test
    fun signInUnlocksTheListsSwitchAccountAndSignOutLocksThemAgain() {
        GoogleAccountStandIn.install("ana@example.com", "Ana")
        launch()
        // Before sign-in, home asks for Google sign-in before lists can be used.
        waitForText("Sign in with Google to use lists.")
        openSettings()
        // The sign-in button is used only after the auth providers have loaded.
        compose.waitUntil(10_000) { state.authProviders.isNotEmpty() && !state.isLoadingAuthProviders }
        compose.onNodeWithText("Sign in with Google").performScrollTo().performClick()
        waitForText("Switch account")
        waitForText("Ana")
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Shared lists, invites and their totals.")

        openSettings()
        // Sets the account that the next sign-in will return.
        GoogleAccountStandIn.pick("bor@example.com", "Bor")
        compose.onNodeWithText("Switch account").performScrollTo().performClick()
        waitForText("Bor")
        // The lists load after the exchange; signing out while they load races with that load.
        compose.waitUntil(10_000) { !state.isLoadingShoppingLists }
        // Switching signed in a second time and cleared the account once; sign-out below clears it
        // once more.
        assertEquals(2, GoogleAccountStandIn.signIns)
        assertEquals(1, GoogleAccountStandIn.clears)

        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        // After sign-out the screen offers sign-in again, and home locks the lists.
        waitForText("Sign in with Google")
        assertEquals(2, GoogleAccountStandIn.clears)
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Sign in with Google to use lists.")
    }

    private fun openSettings() {
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("Server")
    }

    /** The activity ends and starts again, with a new view model that reads the saved settings. */
    private fun restart() {
        scenario.close()
        launch()
    }

    /** The switch on the label's row (the rows are no nodes of their own). */
    private fun switch(label: String): SemanticsNodeInteraction {
        // The label's bounds in root coordinates, after scrolling it into view.
        val row = compose.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot
        val switches = compose.onAllNodes(isToggleable())
        // The first switch whose vertical centre lies between the label's top and bottom is taken
        // as the one on that row.
        return switches[switches.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }]
    }
}
