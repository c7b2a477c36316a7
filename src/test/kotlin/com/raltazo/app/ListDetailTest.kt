package com.raltazo.app

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.raltazo.stub.GoogleAccountStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** The open list (list_detail), reached from the app's start: sign in, create a list, open it. */
class ListDetailTest : AppTestBase() {
    @Test
    fun addTwoItemsAndADuplicateIncreasesItsCount() {
        openNewList("Weekly")
        // The quantity field gets 2 here. The later duplicate raises it by one.
        addItem("Milk", quantity = "2")
        addItem("Bread")
        // The lower-case name still matches Milk, so the app asks whether to increase the count
        // instead of adding a row.
        addItem("milk")
        waitForText("Increase the count?", substring = true)
        click("Increase")
        // A press while a background list load runs hits a disabled button: press again then.
        waitUntil(30_000) {
            // The retry presses only while the duplicate prompt is still pending and neither load
            // is running, so a press that hit a disabled button is repeated.
            if (state.pendingDuplicateListAction != null && !state.isLoadingShoppingLists && !state.isLoadingShoppingListDetail) {
                compose.onNodeWithText("Increase").performClick()
            }
            items().find { it["name"] == "Milk" }?.get("quantity") == 3.0
        }
        // The duplicate made no third row, and the original order stays.
        assertEquals(listOf("Milk", "Bread"), items().map { it["name"] })
        waitForText("3 pcs", substring = true)
    }

    @Test
    fun editingAnItemSavesItsNewValues() {
        openNewList("Weekly")
        addItem("Milk")
        // Tapping the row opens the item editor.
        compose.onNodeWithText("Milk").performScrollTo().performClick()
        waitForText("Edit item")
        // The quantity field is replaced rather than typed into, so any text already in it is
        // overwritten.
        field("Quantity").performTextReplacement("4")
        field("Store").performScrollTo().performTextInput("Lipa Market")
        save()
        // Both new values have reached the backend before the row's summary is checked.
        waitUntil { items().single().let { it["quantity"] == 4.0 && it["store"] == "Lipa Market" } }
        waitForText("4 pcs · Lipa Market", substring = true)
    }

    @Test
    fun clearingBoughtItemsCanBeUndone() {
        openNewList("Weekly")
        addItem("Milk")
        addItem("Bread")
        // Index 0 is Milk, the first checkbox on screen.
        check(0)
        compose.onNodeWithContentDescription("More").performClick()
        click("Clear bought items")
        // Only the checked item is removed.
        waitUntil { items().map { it["name"] } == listOf("Bread") }
        waitForText("Cleared 1 bought item.")
        click("Undo")
        // The names are compared sorted, so the restored order does not matter.
        waitUntil { items().map { it["name"] }.sortedBy { it.toString() } == listOf("Bread", "Milk") }
    }

    @Test
    fun undoShowsOnlyBesideTheClearsNotice() {
        openNewList("Weekly")
        addItem("Milk")
        check(0)
        compose.onNodeWithContentDescription("More").performClick()
        click("Clear bought items")
        waitForText("Cleared 1 bought item.")
        // Undo is offered next to the clear notice.
        assertTrue(hasText("Undo"))
        addItem("Bread")
        waitForText("Item added.")
        // The add notice replaces the clear notice, and Undo goes with it.
        assertFalse(hasText("Undo"))
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun aBoughtItemComesBackUnderBuyAgainAndBecomesAFavorite() {
        openNewList("Weekly")
        addItem("Milk")
        check(0)
        // Checked, Milk is no longer open: the suggestions loaded when the sheet closed offer it.
        click("Buy again (1)")
        compose.onNodeWithContentDescription("Add favorite").performScrollTo().performClick()
        waitForText("Added to favorites.")
        val session = AppPrefs(app).loadOrCreateSessionId()
        // The favorite is stored under the app's session and is read back over HTTP.
        assertEquals(listOf("Milk"), (http("GET", "item-favorites", null, session) as List<Map<String, Any?>>).map { it["name"] })
        waitForText("Favorites")
    }

    @Test
    fun leavingAListDropsIt() {
        openNewList("Weekly")
        addItem("Milk")
        // Leaving the list goes back to home, where the list's card is still shown.
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Weekly")
        // Closing the list clears the selection in state.
        waitUntil { state.selectedShoppingList == null }
    }

    @Test
    fun shakingTheDeviceClearsBoughtItems() {
        // The screen looks up the accelerometer through the activity when the list opens.
        lateinit var sensorManager: SensorManager
        // The hook runs after launch but before the list opens, so the shadow accelerometer exists
        // when the screen looks it up.
        openNewList("Weekly") {
            scenario.onActivity { sensorManager = it.getSystemService(SensorManager::class.java)!! }
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        }
        addItem("Milk")
        addItem("Bread")
        // Index 1 is Bread, so the shake should remove Bread and keep Milk.
        check(1)
        val jolt = SensorEventBuilder.newBuilder()
            .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!)
            .setValues(floatArrayOf(30f, 0f, 9.8f))
            .setTimestamp(System.nanoTime())
            .build()
        // The event goes straight to the listeners registered on the shadow sensor manager.
        shadowOf(sensorManager).sendSensorEventToListeners(jolt)
        waitUntil { items().map { it["name"] } == listOf("Milk") }
        // The shake's clear offers Undo like the menu's clear.
        waitForText("Undo")
    }

    @Test
    fun deletingAnItemThenTheListReturnsHome() {
        openNewList("Weekly")
        addItem("Milk")
        addItem("Bread")
        // Opens Milk's actions menu and picks Delete, which asks for confirmation first.
        itemAction("Milk", "Delete")
        waitForText("Delete item?")
        click("Delete")
        waitUntil { items().map { it["name"] } == listOf("Bread") }
        compose.onNodeWithContentDescription("More").performClick()
        click("Delete list")
        waitForText("Delete list?")
        click("Delete")
        // Deleting the list archives it on the backend and returns to home's empty state.
        waitUntil { backend.shoppingLists().single()["archived"] == true }
        waitForText("Use the button below to create a shared list, then invite family or roommates by email.")
    }

    @Test
    fun storeFilterShowsOnlyThatStoresItems() {
        openNewList("Weekly")
        // Only Milk gets a store and a price, so the chips separate the two items.
        addItem("Milk", store = "Lipa Market", price = "1.2")
        addItem("Bread")
        // By the list's keys: the matches section above the rows names items of every store.
        chip("Lipa Market")
        // Visibility is checked by item id in the lazy list, because the names may also appear in
        // the matches section.
        waitUntil { !rowShown("Bread") }
        assertTrue(rowShown("Milk"))
        // The unassigned chip shows only the item that has no store.
        chip("Unassigned store")
        waitUntil { !rowShown("Milk") }
        assertTrue(rowShown("Bread"))
    }

    @Test
    fun applyingAMatchingOfferFillsTheItem() {
        // Apply takes the best candidate, the one the dialog starts on.
        val best = reviewMatchesOf("fresh milk")
        click("Apply")
        waitUntil { items().single()["offer_url"] != null }
        val item = items().single()
        // Apply copies the offer URL, store and price from the candidate onto the item.
        assertEquals(best.offerUrl, item["offer_url"])
        assertEquals(best.suggestedStore, item["store"])
        assertEquals(best.suggestedPrice, item["price"])
    }

    @Test
    fun applyNeverTakesAMatchTheStoreFilterHides() {
        // The dialog starts on the best candidate: hiding its store moves the selection.
        val best = reviewMatchesOf("fresh milk")
        // The chip hides the best candidate's store, so the selection moves to a candidate from
        // another store.
        chip(best.suggestedStore!!)
        click("Apply")
        waitUntil { items().single()["offer_url"] != null }
        // The applied offer comes from another store than the hidden one.
        assertNotEquals(best.suggestedStore, items().single()["store"])
    }

    @Test
    fun reviewOffersNeedAStrongScoreOrACategoryMatchWithConfidence() {
        // A minimal offer whose title and match confidence are the only inputs that vary.
        fun offer(title: String, confidence: Double) = OfferResult(
            source = "s", url = "u/$title", title = title, condition = "new", price = 1.0, currency = "EUR",
            matchType = "text", matchConfidence = confidence,
        )
        // The second argument is the ranking score: 0.75 here and 0.6 for the next one, with the
        // same confidence of 0.9.
        val strong = RankedEnrichmentOffer(offer("Alpine fresh milk", 0.9), 0.75)
        val weakScore = RankedEnrichmentOffer(offer("Fresh milk drink", 0.9), 0.6)
        // A low score of 0.3 with a title that contains the category "oat drink". The two differ
        // only in confidence, 0.6 against 0.4.
        val category = RankedEnrichmentOffer(offer("Oat drink dairy free", 0.6), 0.3)
        val categoryUnsure = RankedEnrichmentOffer(offer("Oat drink plant", 0.4), 0.3)
        val ranked = listOf(strong, weakScore, category, categoryUnsure)
        val categories = listOf("oat drink")
        val item = ShoppingListItem(itemId = "i", name = "fresh milk", normalizedName = "fresh milk", createdAt = "", updatedAt = "")
        // Built directly on the application, with no activity, to call the selection method alone.
        val viewModel = MainViewModel(app)

        // Kept are the strong score and the category match with confidence 0.6. Dropped are the
        // 0.6 score and the category match with confidence 0.4.
        assertEquals(listOf(strong, category), viewModel.selectReviewEnrichmentOffers(item, ranked, categories, showLowConfidence = false))
        // Nothing qualifies: only a forced refresh still shows every offer.
        val weak = listOf(weakScore, categoryUnsure)
        assertEquals(emptyList<RankedEnrichmentOffer>(), viewModel.selectReviewEnrichmentOffers(item, weak, categories, showLowConfidence = false))
        // With showLowConfidence the weak offers come back unchanged and in their order.
        assertEquals(weak, viewModel.selectReviewEnrichmentOffers(item, weak, categories, showLowConfidence = true))
    }

    @Test
    fun itemPriceAlertIsSetAndRemoved() {
        openNewList("Weekly")
        addItem("Milk")
        itemAction("Milk", "Set price alert")
        // The target field is replaced rather than typed into, so only 1.1 is saved.
        field("Target price").performTextReplacement("1.1")
        click("Save alert")
        waitUntil { backend.priceAlerts().singleOrNull()?.get("threshold_price") == 1.1 }
        // Once an alert exists, the item's menu offers to edit it instead of setting one.
        itemAction("Milk", "Edit price alert")
        click("Remove alert")
        waitUntil { backend.priceAlerts().isEmpty() }
    }

    @Test
    fun inviteByEmailRefusesAnEmptyAddress() {
        openNewList("Weekly")
        compose.onNodeWithContentDescription("More").performClick()
        click("Share list…")
        // Sending with the email field empty shows the error and creates no invite.
        click("Send invite")
        waitForText("Email is required.")
        compose.onNodeWithContentDescription("More").performClick()
        // The share dialog is opened again because the error closed it.
        click("Share list…")
        field("Email").performTextInput("bor@example.com")
        click("Send invite")
        // The invite shows as pending on the backend under the typed address.
        waitUntil { pendingInvites().map { it["email"] } == listOf("bor@example.com") }
    }

    @Test
    fun ownerRemovesAMember() {
        openNewList("Weekly")
        compose.onNodeWithText("Members (1)").performClick()
        // Creating a code fills latestInvite in state, and the code is read from there.
        click("Create invite code")
        waitUntil { state.latestInvite != null }
        val code = state.latestInvite!!.code
        waitForText(code)
        click("Close")
        // Bor joins over HTTP, which the app does not see until it refreshes.
        joinAs("bor@example.com", "Bor", code)
        compose.onNodeWithContentDescription("More").performClick()
        // The refresh loads the second member so the members dialog can list Bor.
        click("Refresh")
        waitForText("Members (2)").performClick()
        compose.onNodeWithContentDescription("Remove Bor").performClick()
        // Only Ana, the owner, remains on the backend.
        waitUntil { members().map { it["email"] } == listOf("ana@example.com") }
        waitForText("Members (1)")
    }

    // ---- helpers ----

    @Suppress("UNCHECKED_CAST")
    private fun items() = backend.shoppingLists().single()["items"] as List<Map<String, Any?>>

    @Suppress("UNCHECKED_CAST")
    private fun members() = backend.shoppingLists().single()["members"] as List<Map<String, Any?>>

    @Suppress("UNCHECKED_CAST")
    private fun pendingInvites() = backend.shoppingLists().single()["pending_invites"] as List<Map<String, Any?>>

    /** Whether the item's row is in the list, by its key (the item id), on screen or not. */
    private fun rowShown(item: String): Boolean {
        // single throws unless exactly one item has this name.
        val itemId = items().single { it["name"] == item }["item_id"]!!
        // The lazy list's key lookup returns a negative index when no row has that key, including
        // rows that are filtered out.
        return compose.onNode(hasScrollToKeyAction()).fetchSemanticsNode().config[SemanticsProperties.IndexForKey](itemId) >= 0
    }

    /**
     * Matches the editable field by its label. textIs is the library's hasText, renamed because
     * the base class has its own hasText.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and textIs(label))

    /** Clicks a button once the list loads that disable it are over. */
    private fun click(text: String) {
        // The actions the helper clicks are disabled while either load runs, so it waits for both
        // flags to clear.
        waitUntil { !state.isLoadingShoppingLists && !state.isLoadingShoppingListDetail }
        compose.waitForIdle()
        waitForText(text).performClick()
    }

    private fun chip(label: String) =
        // By its click action: scrolled into view it may lie under the Add item button.
        compose.onNode(hasClickAction() and textIs(label)).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The index counts toggleable nodes in screen order, which matches the items' order on the
     * backend.
     */
    private fun check(index: Int) {
        compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()
        // The toggle doesn't set the loading flag: wait for the screen's state to hold it too.
        waitUntil { items()[index]["checked"] == true && state.selectedShoppingList?.items?.get(index)?.checked == true && !state.isLoadingShoppingListDetail }
        // The test lets the screen settle after the state change so the next action meets the
        // updated UI.
        compose.waitForIdle()
    }

    private fun itemAction(item: String, action: String) {
        // Each row's actions menu is found by the item name in its content description.
        compose.onNodeWithContentDescription("Actions for $item").performScrollTo().performClick()
        click(action)
    }

    /**
     * Saving is done once the editor's save button is gone and the detail reload has finished.
     */
    private fun save() {
        compose.onNodeWithText("Save item").performScrollTo().performClick()
        waitUntil { !hasText("Save item") && !state.isLoadingShoppingListDetail }
    }

    /** Signs in through home's lists sign-in dialog, creates a list there and opens it. */
    private fun openNewList(name: String, beforeOpening: () -> Unit = {}) {
        // The Google sign-in the dialog starts returns Ana, who becomes the list's owner.
        GoogleAccountStandIn.install("ana@example.com", "Ana")
        launch()
        // Runs before the list opens, for setup the screen reads when it opens.
        beforeOpening()
        clickWhenEnabled("New list")
        // The first New list press opens the sign-in dialog, since no account is linked yet.
        waitForText("Sign in with Google").performClick()
        // The provider name is compared ignoring case.
        waitUntil { state.shoppingProfile?.linkedProviders.orEmpty().any { it.equals("google", true) } && !state.isLoadingShoppingLists }
        // Once signed in, the same button opens the create dialog.
        clickWhenEnabled("New list")
        field("List name").performTextInput(name)
        compose.onNodeWithText("Create").performClick()
        // Opened by the card's own click action, wherever its buttons sit.
        waitForText(name).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The test waits until the new list is selected and its detail has loaded.
        waitUntil { state.selectedShoppingList?.name == name && !state.isLoadingShoppingListDetail }
        waitForText("This list is empty. Add the first item.")
    }

    /** Adds the item to a new list and opens its matches; returns the best, the first candidate. */
    private fun reviewMatchesOf(item: String): ShoppingItemEnrichmentCandidate {
        // Each call starts a fresh app and list, so a test can call this only once.
        openNewList("Weekly")
        addItem(item)
        // The section starts expanded: pressing its header would fold it.
        waitForText("Possible matches (1)", timeoutMillis = 30_000)
        // Review is triggered through its click action.
        waitForText("Review").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Matches for $item")
        // The added item has one suggestion. Its first candidate is the one the dialog starts on.
        return state.shoppingItemEnrichmentSuggestions.single().candidates.first()
    }

    private fun addItem(name: String, quantity: String? = null, store: String? = null, price: String? = null) {
        // The test waits until no detail load runs, since the add button is disabled until then.
        waitUntil { !state.isLoadingShoppingListDetail }
        // The label is searched in the unmerged tree to find the button's own text node.
        compose.onNodeWithText("Add item", useUnmergedTree = true).performClick()
        waitForText("Save item")
        field("Item").performTextInput(name)
        // Optional fields are filled only when given. Quantity is replaced, and store and price
        // are scrolled to first.
        quantity?.let { field("Quantity").performTextReplacement(it) }
        store?.let { field("Store").performScrollTo().performTextInput(it) }
        price?.let { field("Price").performScrollTo().performTextInput(it) }
        save()
    }

    /** Another Google account joins with the code through the backend's own API. */
    private fun joinAs(email: String, name: String, code: String) {
        // signUp links Bor's account to a new session and returns it, so the join runs under that
        // session.
        http("POST", "shopping-list-joins", mapOf("code" to code), signUp(email, name))
    }
}
