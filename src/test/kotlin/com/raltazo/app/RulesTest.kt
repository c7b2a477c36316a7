/*
 * Checks, without any UI, the plain rules the screens rely on. These are the preselected stores
 * and ship-to country for the device locale, how store ids become display names, how feedback
 * reports its key and HTTP errors, how the repository treats the base URL, how enrichment text is
 * normalized and scored, how pending notifications merge and how stale suggestion requests are
 * dropped. Several rules read the default Locale, so tests set it and an @After hook puts back the
 * one saved when the instance was made. Only the repository test talks to a server, a stub it
 * starts and stops itself.
 */
package com.raltazo.app

import com.raltazo.stub.BackendStub
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** Rules the screens' jobs rest on, as plain functions. */
class RulesTest {
    /**
     * JUnit builds a fresh instance for each test, so this holds the locale from before that
     * test's Locale.setDefault calls.
     */
    private val savedLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(savedLocale)

    /**
     * Fills two fields with the id and two with the country; products lists extra product kinds
     * and stays empty unless given.
     */
    private fun store(id: String, country: String, kind: String, products: List<String> = emptyList()) =
        StoreCatalogEntry(id, id, country, country, "en", kind, products)

    private val siGrocery = store("si_grocery", "SI", "grocery")
    private val siTech = store("si_tech", "SI", "electronics")
    /**
     * Its kind is not grocery; only the padded, capitalized product kind makes it count as one.
     */
    private val atGrocery = store("at_grocery", "AT", "marketplace", listOf(" Grocery "))
    private val atTech = store("at_tech", "AT", "electronics")

    @Test
    fun defaultStoresPreferTheRegionsGroceriesThenTheRegionThenGroceriesThenAll() {
        Locale.setDefault(Locale("sl", "SI"))
        // Region SI: of the SI stores only the grocery one is picked, even though an AT grocery
        // store is offered too.
        assertEquals(listOf("si_grocery"), defaultSelectedStoreIds(listOf(siGrocery, siTech, atGrocery)))
        // No SI grocery store is offered, so every SI store is picked and the AT one is left out.
        assertEquals(listOf("si_tech"), defaultSelectedStoreIds(listOf(siTech, atTech)))
        Locale.setDefault(Locale("de", "DE"))
        // A product kind "grocery" makes a grocery store too.
        assertEquals(listOf("at_grocery"), defaultSelectedStoreIds(listOf(siTech, atGrocery, atTech)))
        // With no DE store and no grocery store at all, every store is picked, in input order.
        assertEquals(listOf("si_tech", "at_tech"), defaultSelectedStoreIds(listOf(siTech, atTech)))
        // Without a region the device counts as Slovenian.
        Locale.setDefault(Locale("en"))
        assertEquals(listOf("si_tech"), defaultSelectedStoreIds(listOf(siTech, atTech)))
    }

    @Test
    fun shipToCountryFollowsTheStoresThenTheFormThenTheDevice() {
        Locale.setDefault(Locale("hu", "HU"))
        val state = SearchUiState(availableStores = listOf(siGrocery, atGrocery, atTech))
        // Ids match ignoring case and the unknown id is skipped. Both known stores are in AT, so
        // their country wins over the device's HU.
        assertEquals("AT", state.resolveShipToCountry(listOf("AT_GROCERY", "at_tech", "unknown")))
        val mixed = listOf("si_grocery", "at_tech")
        // The chosen stores span SI and AT, so the form's value is used, trimmed and upper-cased.
        assertEquals("HR", state.copy(form = state.form.copy(shipToCountry = " hr ")).resolveShipToCountry(mixed))
        // A blank form value falls back to the device region.
        assertEquals("HU", state.copy(form = state.form.copy(shipToCountry = "")).resolveShipToCountry(mixed))
        Locale.setDefault(Locale("en"))
        assertEquals("SI", state.copy(form = state.form.copy(shipToCountry = "")).resolveShipToCountry(mixed))
    }

    @Test
    fun sourceDisplayNameComesFromTheCatalogElseFromTheId() {
        val state = SearchUiState(availableStores = listOf(store("lipa_si", "SI", "grocery").copy(displayName = "Lipa Market")))
        // The id is trimmed and looked up ignoring case.
        assertEquals("Lipa Market", state.viewModelSourceDisplayName(" LIPA_SI "))
        // Without a catalog entry the id is split on underscores and each word is capitalized. An
        // id made only of underscores is returned as it is.
        assertEquals("Big Shop", state.viewModelSourceDisplayName("big_shop"))
        assertEquals("___", state.viewModelSourceDisplayName("___"))
    }

    @Test
    fun feedbackReportsTheKeyOnlyAsConfiguredAndExplains404And503() {
        assertEquals("not set", feedbackApiKeyStatus("  "))
        assertEquals("configured (redacted)", feedbackApiKeyStatus(" abcd "))
        // Neither status repeats the key, and a longer key gives a different label from a
        // four-character one.
        assertEquals("configured (...)", feedbackApiKeyStatus("secret-key"))

        // Builds a Retrofit error response, whose message is HTTP, the code and Response.error().
        // The 500 case echoes that message back unchanged.
        fun http(code: Int) = HttpException(Response.error<Any>(code, "{}".toResponseBody()))
        assertEquals(
            "Feedback is not available on this server yet. Update the backend or change Base URL.",
            feedbackSubmissionErrorMessage("en", http(404)),
        )
        assertEquals("Feedback email is not ready on the server yet. Check SMTP settings.", feedbackSubmissionErrorMessage("en", http(503)))
        assertEquals("HTTP 500 Response.error()", feedbackSubmissionErrorMessage("en", http(500)))
        // An exception that is not an HTTP error gives its own message.
        assertEquals("boom", feedbackSubmissionErrorMessage("en", IllegalStateException("boom")))
    }

    @Test
    fun repositoryReachesTheSameServerWhateverTheBaseUrlsSlashAndSpaces() {
        val backend = BackendStub.start(googleClientId = null, sourceDelayMillis = 0)
        try {
            val repository = WalletRepository()
            // The stub's URL without its trailing slash. The next call adds spaces and the slash
            // back, and both calls must reach the same health endpoint.
            val bare = backend.baseUrl.removeSuffix("/")
            assertEquals("ok", runBlocking { repository.health(bare) }["status"])
            assertEquals("ok", runBlocking { repository.health("  $bare/  ") }["status"])
            // A blank base URL fails with IllegalArgumentException instead of making a request.
            val blank = runCatching { runBlocking { repository.health("   ") } }.exceptionOrNull()
            assertTrue(blank is IllegalArgumentException)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun enrichmentTextIsNormalizedAndCoveredTermByTerm() {
        // The text is lower-cased, punctuation, the percent sign and the dash become separators,
        // and runs of spaces collapse. The decimal point splits 3.5 into 3 and 5, while the Č
        // stays.
        assertEquals("milk 3 5 1 l čokolada", normalizeEnrichmentQueryText("  MILK 3.5% / 1 l — Čokolada! "))
        assertEquals(1.0, enrichmentTextLexicalCoverage("Fresh milk", "Alpine fresh milk 3.5% 1 l"), 0.0)
        // Coverage is the share of query terms found in the text: milk is there and oat is not, so
        // 1 of 2 gives 0.5. A query that normalizes to no terms gives 0.0.
        assertEquals(0.5, enrichmentTextLexicalCoverage("oat milk", "Alpine fresh milk"), 0.0)
        assertEquals(0.0, enrichmentTextLexicalCoverage("!!!", "anything"), 0.0)
    }

    @Test
    fun pendingNotificationsMergeByIdInPlaceAndRemoveById() {
        fun note(id: String, title: String) = AppNotification(id, title, "body", createdAt = "2026-01-01T00:00:00Z")
        val current = listOf(note("a", "old a"), note("b", "b"))
        // The incoming a replaces the existing one in its first place, and the new c is appended
        // after b.
        val merged = mergePendingAppNotifications(current, listOf(note("c", "c"), note("a", "new a")))
        assertEquals(listOf("a" to "new a", "b" to "b", "c" to "c"), merged.map { it.notificationId to it.title })
        assertEquals(listOf("a", "c"), removePendingAppNotification(merged, "b").map { it.notificationId })
    }

    @Test
    fun aStaleSuggestionRequestIsIgnored() {
        // Only the token from the last beginRequest may change state; older tokens leave it
        // untouched.
        val tracker = ShoppingListItemSuggestionSearchTracker()
        val stale = tracker.beginRequest()
        val latest = tracker.beginRequest()
        val start = SearchUiState()
        val old = listOf(ShoppingListItemSuggestion(name = "Milk", normalizedName = "milk"))
        val fresh = listOf(ShoppingListItemSuggestion(name = "Bread", normalizedName = "bread"))

        // assertSame proves a stale call hands back the very same state object, not an equal copy.
        assertSame(start, tracker.applyLoading(start, stale))
        val loading = tracker.applyLoading(start, latest)
        assertTrue(loading.isLoadingShoppingListItemSuggestions)
        assertSame(loading, tracker.applySuccess(loading, stale, old))
        // The latest request's success stores its suggestions and clears the loading flag.
        val done = tracker.applySuccess(loading, latest, fresh)
        assertEquals(fresh, done.shoppingListItemSuggestions)
        assertEquals(false, done.isLoadingShoppingListItemSuggestions)
        assertSame(done, tracker.applyFinished(done, stale))
    }
}
