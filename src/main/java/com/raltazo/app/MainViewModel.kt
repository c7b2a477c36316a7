/*
 * Runs a product-price search screen and server-backed shopping lists from one view model, with
 * top-level helpers for store selection, ship-to country, feedback messages and the word-overlap
 * scoring used to match list items with store offers. Most public actions check their input right
 * away, then launch a coroutine on viewModelScope. That coroutine reads a fresh snapshot of
 * _uiState, calls WalletRepository with the current base URL, API key, sessionId and appVersion,
 * and writes the result back through _uiState.update. Shopping-list actions first pass
 * requireGoogleLinkedProfile, and most then reload the list overview and per-list metadata,
 * keeping the values already in state when a secondary load fails. Searches are created once and
 * then polled until they reach a terminal status or a time limit. Item enrichment runs the same
 * search flow for each list item, ranks the offers and keeps one job per item id.
 */
package com.raltazo.app

import java.util.Locale
import retrofit2.HttpException
import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Units that on their own make looksLikeGroceryItem treat an item as grocery. The item's unit is
 * trimmed and lowercased with Locale.US before this lookup, so "KG " matches but "kilo" does not
 * and falls through to the name checks.
 */
internal val GROCERY_UNITS = setOf("pcs", "kg", "g", "l", "ml", "pack", "can", "bottle")

// Prefers grocery stores of the device region, then any store of that region,
// then grocery stores anywhere, and finally every store.
internal fun defaultSelectedStoreIds(stores: List<StoreCatalogEntry>): List<String> {
    // With no stores there is nothing to default to, so a first catalog load with an empty catalog
    // leaves the form with an empty selection.
    if (stores.isEmpty()) return emptyList()
    // The region is the device locale's country, trimmed and uppercased. An empty or odd-length
    // country, as in a language-only locale, falls back to "SI". Example: a de_AT locale gives
    // "AT".
    val regionCode = Locale.getDefault().country.trim().uppercase(Locale.US).takeIf { it.length == 2 } ?: "SI"

    // Catalog country codes are trimmed and uppercased the same way, so an entry stored as " at"
    // still counts as region "AT".
    val groceryForRegion = stores.filter { entry ->
        entry.countryCode.trim().uppercase(Locale.US) == regionCode && entry.isGroceryStore()
    }
    // Each tier returns source ids in catalog order, and the first tier that is not empty wins.
    // Example: region "AT" with stores a (AT, grocery), b (AT, electronics) and c (DE, grocery)
    // gives [a]. Without a, the result would be [b], and with no AT stores at all it would be [c].
    if (groceryForRegion.isNotEmpty()) return groceryForRegion.map { it.sourceId }

    val anyForRegion = stores.filter { entry -> entry.countryCode.trim().uppercase(Locale.US) == regionCode }
    // Reached only when the region has no grocery store, so every store of the region is
    // preselected.
    if (anyForRegion.isNotEmpty()) return anyForRegion.map { it.sourceId }

    val groceryAny = stores.filter { it.isGroceryStore() }
    // Reached only when no store matches the region at all.
    if (groceryAny.isNotEmpty()) return groceryAny.map { it.sourceId }

    // Last resort: every catalog store is selected.
    return stores.map { it.sourceId }
}

/**
 * Ids come in availableStores order, which refreshStoreCatalog sorts by country name and then by
 * display name.
 */
internal fun SearchUiState.availableStoreIds(): List<String> = availableStores.map { it.sourceId }

/**
 * An empty form selection counts as every available store here, so enrichment searches still have
 * stores to search when the user has deselected all of them.
 */
internal fun SearchUiState.selectedOrAvailableSourceIds(): List<String> =
    if (form.selectedSourceIds.isNotEmpty()) form.selectedSourceIds else availableStoreIds()

/**
 * The id is trimmed and lowercased, then compared ignoring case, so " Store_A " finds an entry
 * stored as "store_a". It returns the first such entry, or null when the catalog lacks the id.
 */
private fun SearchUiState.viewModelStoreEntry(sourceId: String): StoreCatalogEntry? {
    val normalized = sourceId.trim().lowercase(Locale.US)
    return availableStores.firstOrNull { it.sourceId.equals(normalized, ignoreCase = true) }
}

/**
 * Uses the catalog display name when the id is known. Otherwise it builds a name from the id
 * itself, splitting on underscores, dropping empty parts and capitalizing each word with the
 * device locale. Example: "big_store" gives "Big Store", and "___" gives "___" back through
 * ifBlank.
 */
internal fun SearchUiState.viewModelSourceDisplayName(source: String): String = viewModelStoreEntry(source)?.displayName ?: source
    .split("_")
    .filter { it.isNotBlank() }
    .joinToString(" ") { part -> part.replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase(Locale.getDefault()) else char.toString() } }
    .ifBlank { source }

/**
 * Turns a failed feedback submission into the text shown to the user. HTTP 404 and 503 get fixed
 * localized hints about the server setup. Any other HTTP code or exception shows its own message,
 * and only a missing message falls back to the generic localized text.
 */
internal fun feedbackSubmissionErrorMessage(
    lang: String,
    exc: Exception
): String {
    return when (exc) {
        is HttpException -> when (exc.code()) {
            404 -> trlf(lang, "Feedback is not available on this server yet. Update the backend or change Base URL.")
            503 -> trlf(lang, "Feedback email is not ready on the server yet. Check SMTP settings.")
            else -> exc.message ?: trlf(lang, "Failed to send feedback.")
        }
        else -> exc.message ?: trlf(lang, "Failed to send feedback.")
    }
}

/**
 * Describes the API key for a feedback report without putting any of its characters in the text.
 * Example: "   " gives "not set", "ab12" gives "configured (redacted)", and any key of five or
 * more characters gives "configured (...)".
 */
internal fun feedbackApiKeyStatus(apiKeyRaw: String): String {
    val normalized = apiKeyRaw.trim()
    if (normalized.isBlank()) return "not set"
    if (normalized.length <= 4) return "configured (redacted)"
    return "configured (...)"
}

/**
 * A store counts as grocery when storeKind equals "grocery" in any case, or when any productKinds
 * entry, once trimmed and lowercased, is "grocery". storeKind is not trimmed, so " grocery" there
 * only matches through productKinds.
 */
internal fun StoreCatalogEntry.isGroceryStore(): Boolean = storeKind.equals("grocery", ignoreCase = true) ||
    productKinds.map { it.trim().lowercase(Locale.US) }.contains("grocery")

/**
 * False both for stores that are not grocery stores and for ids the catalog does not contain.
 */
internal fun SearchUiState.isGroceryStoreId(sourceId: String): Boolean = viewModelStoreEntry(sourceId)?.isGroceryStore() == true

// Uses the stores' country when they all agree, otherwise the form's, the device's, or "SI".
internal fun SearchUiState.resolveShipToCountry(forSourceIds: List<String>): String {
    // Country codes of the given stores that the catalog knows, with duplicates removed. Unknown
    // ids add nothing. Example: ["a", "b"] with both stores in SI gives ["SI"], so the search
    // ships to SI whatever the form says.
    val inferred = forSourceIds
        .mapNotNull { sourceId -> viewModelStoreEntry(sourceId)?.countryCode?.trim()?.uppercase(Locale.US) }
        .distinct()
    // Stores from two or more countries, or none the catalog knows, drop through to the form
    // value.
    if (inferred.size == 1) return inferred.first()

    // The form value counts only when it is exactly two characters after trimming. An empty form
    // value falls back to the device country and then to "SI".
    val selected = form.shipToCountry.trim().uppercase(Locale.US).takeIf { it.length == 2 }
    return selected
        ?: Locale.getDefault().country.trim().uppercase(Locale.US).takeIf { it.length == 2 }
        ?: "SI"
}

// Text matching behind the enrichment score: the view model's normalizeEnrichmentQuery,
// tokenizeEnrichmentText, textLexicalCoverage, buildOfferLexicalText and offerCategoryCoverage
// call these.

// Lowercased with Locale.US; every run of characters other than letters and digits becomes one space.
internal fun normalizeEnrichmentQueryText(value: String): String =
    value.lowercase(Locale.US).replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

/**
 * The result is a set, so a repeated word counts once when coverage is computed. Example: "Milk,
 * 1L milk" becomes {"milk", "1l"}.
 */
internal fun tokenizeEnrichmentTerms(value: String): Set<String> =
    normalizeEnrichmentQueryText(value).split(' ').filter { it.isNotBlank() }.toSet()

// Share of the query's terms found in the candidate text; a query without terms gives 0.0.
internal fun enrichmentTextLexicalCoverage(queryText: String, candidateText: String): Double {
    val queryTerms = tokenizeEnrichmentTerms(queryText)
    if (queryTerms.isEmpty()) return 0.0
    val candidateTerms = tokenizeEnrichmentTerms(candidateText)
    // Example: query "whole milk 1l" against "Milk whole 3.5%" gives query terms {whole, milk, 1l}
    // and candidate terms {milk, whole, 3, 5}. Two of the three query terms are found, so the
    // result is 0.667.
    return queryTerms.count { it in candidateTerms }.toDouble() / queryTerms.size
}

/**
 * Title, brand and model joined by spaces. A null brand or model is skipped, not written as
 * "null".
 */
internal fun buildEnrichmentOfferLexicalText(offer: OfferResult): String =
    listOfNotNull(offer.title, offer.brand, offer.model).joinToString(" ")

// The best coverage that any category query reaches in the offer's text.
internal fun enrichmentOfferCategoryCoverage(categoryQueries: List<String>, offer: OfferResult): Double {
    // The offer text is built once and reused for every category query.
    val offerText = buildEnrichmentOfferLexicalText(offer)
    // An empty query list gives 0.0. Example: queries ["dairy", "milk drinks"] against the title
    // "Fresh milk" score 0.0 and 0.5, so the result is 0.5.
    return categoryQueries.maxOfOrNull { enrichmentTextLexicalCoverage(it, offerText) } ?: 0.0
}

/**
 * Holds the search and shopping UI state; every change goes through _uiState.update. prefs,
 * sessionId and appVersion are set at construction, before any method here runs.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The one repository for every network call in this class and in the suggestion extension
     * function.
     */
    internal val repository = WalletRepository()
    /**
     * Source of the saved settings, the session id and the stored push token state. Settings
     * writes happen inside _uiState.update lambdas, next to the state change they record.
     */
    private val prefs = AppPrefs(application)
    /**
     * A var because resetShoppingIdentity swaps in prefs.rotateSessionId(). Calls read the
     * property when they run, so any request made after a reset, even from an older coroutine,
     * carries the new id.
     */
    internal var sessionId: String = prefs.loadOrCreateSessionId()
    /**
     * Sent with every repository call and copied into feedback reports.
     */
    internal val appVersion = BuildConfig.VERSION_NAME
    /**
     * Internal so that the suggestion extension function can write to it. Everything outside the
     * view model reads uiState.
     */
    internal val _uiState = MutableStateFlow(SearchUiState())
    /**
     * Read-only view of _uiState for the UI. Coroutines here read uiState.value for their
     * snapshots.
     */
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()
    /**
     * Set by submitSearch. Cleared in that job's finally block or by cancelActiveSearch.
     */
    private var activeSearchJob: Job? = null
    /**
     * Items removed by the last successful clearBoughtShoppingListItems. They are held only in
     * memory until an undo re-adds all of them.
     */
    private var pendingClearedItemsUndo: ClearedShoppingItemsUndo? = null
    /**
     * Invite token from a link, kept until a join succeeds or resetShoppingIdentity runs.
     * consumePendingInviteToken tries it again after list refreshes and sign-in.
     */
    private var pendingInviteToken: String? = null
    /**
     * Lets consumePendingInviteToken see whether a join is still running, so it never starts a
     * second one.
     */
    private var pendingInviteJoinJob: Job? = null
    /**
     * The running suggestion job. refreshShoppingListItemSuggestions cancels it before starting
     * the next one.
     */
    private var shoppingItemSuggestionJob: Job? = null
    /**
     * Hands each suggestion refresh a request id through beginRequest. The tracker's apply methods
     * then get that id together with the state they update.
     */
    internal val shoppingItemSuggestionSearchTracker = ShoppingListItemSuggestionSearchTracker()
    /**
     * At most one enrichment job per item id. Starting a new one for the same item cancels the old
     * one first.
     */
    private val shoppingItemEnrichmentJobs: MutableMap<String, Job> = LinkedHashMap()
    /**
     * Set as error by requireGoogleLinkedProfile when the profile has no Google identity.
     */
    private val listsLoginRequiredMessage = "In order to use lists, you have to be logged in with Google."

    /**
     * Runs on construction. The saved settings go into state before the first catalog load, so
     * that load uses the saved base URL and API key.
     */
    init {
        val savedSettings = prefs.loadSettings()
        // The form's exactOnly starts from the saved setting. Both copies are changed
        // together in updateExactOnly.
        _uiState.update { state ->
            state.copy(
                settings = savedSettings,
                form = state.form.copy(exactOnly = savedSettings.exactBarcodeOnly),
            )
        }
        // Must stay after the update above, because refreshStoreCatalog reads the settings from
        // state.
        refreshStoreCatalog()
    }

    /**
     * The settings are saved inside the update, so the stored copy is the same object that the new
     * state holds.
     */
    fun updateBaseUrl(value: String) {
        _uiState.update { state ->
            val next = state.copy(settings = state.settings.copy(baseUrl = value))
            prefs.saveSettings(next.settings)
            next
        }
        // A new server can return a different catalog. refreshStoreCatalog keeps the selections
        // that still exist there.
        refreshStoreCatalog()
    }

    /**
     * Same flow as updateBaseUrl. The key is stored exactly as typed, without trimming.
     */
    fun updateApiKey(value: String) {
        _uiState.update { state ->
            val next = state.copy(settings = state.settings.copy(apiKey = value))
            prefs.saveSettings(next.settings)
            next
        }
        // The catalog call sends the API key, so it is reloaded with the new key.
        refreshStoreCatalog()
    }

    /**
     * Stored and placed in state. Localized texts built later read the language from settings at
     * that point.
     */
    fun updateAppLanguage(value: String) {
        _uiState.update { state ->
            val next = state.copy(settings = state.settings.copy(appLanguageCode = value))
            prefs.saveSettings(next.settings)
            next
        }
    }

    /**
     * Only the saved setting changes. Nothing else in state depends on it here.
     */
    fun updateShakeToClearBought(value: Boolean) {
        _uiState.update { state ->
            val next = state.copy(settings = state.settings.copy(shakeToClearBought = value))
            prefs.saveSettings(next.settings)
            next
        }
    }

    /**
     * Only the saved setting changes. Nothing else in state depends on it here.
     */
    fun updateMoveCheckedItemsToBottom(value: Boolean) {
        _uiState.update { state ->
            val next = state.copy(settings = state.settings.copy(moveCheckedItemsToBottom = value))
            prefs.saveSettings(next.settings)
            next
        }
    }

    /**
     * Turning notifications off also empties pending notifications and unregisters the push token.
     * Turning them on only saves the setting.
     */
    fun updateAppNotificationsEnabled(value: Boolean) {
        // Read before the early return, so the no-change check and the later unregister use the
        // same snapshot.
        val previousState = uiState.value
        // Repeating the current value does nothing: no save and no unregister call.
        if (previousState.settings.appNotificationsEnabled == value) return
        // Turning off empties pendingAppNotifications in the same update. Turning on keeps
        // whatever list is already there.
        _uiState.update { state ->
            val next = state.copy(
                settings = state.settings.copy(appNotificationsEnabled = value),
                pendingAppNotifications = if (value) state.pendingAppNotifications else emptyList(),
            )
            prefs.saveSettings(next.settings)
            next
        }
        // The push token is unregistered with the state from before notifications were turned off.
        if (!value) unregisterCurrentPushToken(previousState)
    }

    /**
     * Saved like the other settings and copied into feedback reports.
     */
    fun updateReplaceMatchedItemNameByDefault(value: Boolean) {
        _uiState.update { state ->
            val next = state.copy(
                settings = state.settings.copy(replaceMatchedItemNameByDefault = value)
            )
            prefs.saveSettings(next.settings)
            next
        }
    }

    /**
     * Switching to IMAGE drops any captured image, even when IMAGE was already the query type.
     * Other types keep the image fields. Each switch clears the error.
     */
    fun updateQueryType(type: QueryType) {
        _uiState.update { state ->
            state.copy(
                form = when (type) {
                    // Resets the summary to the same text that clearCapturedImage uses.
                    QueryType.IMAGE -> state.form.copy(
                        queryType = type,
                        imageBase64 = null,
                        imageSummary = "No image selected",
                    )
                    else -> state.form.copy(queryType = type)
                },
                error = null,
            )
        }
    }

    /**
     * Capped at 220 characters, the same cap the suggestion query uses. Editing clears any error.
     */
    fun updateTextQuery(value: String) {
        _uiState.update { state ->
            state.copy(form = state.form.copy(textQuery = value.take(220)), error = null)
        }
    }

    /**
     * Keeps at most 32 digits and drops every other character. Example: "400-1234 5" becomes
     * "40012345".
     */
    fun updateBarcode(value: String) {
        _uiState.update { state ->
            state.copy(
                form = state.form.copy(barcodeValue = value.filter { it.isDigit() }.take(32)),
                error = null,
            )
        }
    }

    /**
     * Changes the saved setting and the form copy together, so they stay equal the way init set
     * them up.
     */
    fun updateExactOnly(value: Boolean) {
        _uiState.update { state ->
            val next = state.copy(
                settings = state.settings.copy(exactBarcodeOnly = value),
                form = state.form.copy(exactOnly = value),
            )
            prefs.saveSettings(next.settings)
            next
        }
    }

    fun updateCondition(value: ConditionMode) {
        // Form-only value, sent to the server as its apiValue by buildRequest.
        _uiState.update { state -> state.copy(form = state.form.copy(condition = value)) }
    }

    fun updateShipToCountry(value: String) {
        // Uppercased with the default locale and not trimmed. resolveShipToCountry trims it later
        // and ignores values that are not two characters long.
        _uiState.update { state -> state.copy(form = state.form.copy(shipToCountry = value.uppercase())) }
    }

    fun updateSortBy(value: SortMode) {
        // Form-only value, sent as its apiValue by buildRequest.
        _uiState.update { state -> state.copy(form = state.form.copy(sortBy = value)) }
    }

    fun updateMaxResults(value: Int) {
        // Clamped to 1..50 and sent as maxResultsPerSource. Example: 0 becomes 1, and 80 becomes
        // 50.
        _uiState.update { state -> state.copy(form = state.form.copy(maxResults = value.coerceIn(1, 50))) }
    }

    fun toggleSelectedSource(sourceId: String, selected: Boolean) {
        // Trimmed and lowercased with the default locale. Catalog ids are compared exactly
        // afterward, so ids with uppercase letters can never be kept.
        val id = sourceId.trim().lowercase()
        if (id.isBlank()) return
        _uiState.update { state ->
            val current = state.form.selectedSourceIds.toMutableList()
            // Removes every copy of the id before the optional add, so toggling several times
            // never leaves duplicates.
            current.removeAll(ToggleSelectedSourceMatcher(id))
            if (selected) current.add(id)
            val available = state.availableStoreIds()
            // Rebuilds the selection in catalog order and keeps only ids the catalog holds.
            // Example: available [a, b, c] with selection [c]; turning a on gives [a, c]. Turning
            // on an unknown id leaves the selection unchanged.
            state.copy(form = state.form.copy(selectedSourceIds = available.filter { current.contains(it) }))
        }
    }

    /**
     * The selection becomes every catalog id, in catalog order.
     */
    fun selectAllSources() {
        _uiState.update { state ->
            state.copy(form = state.form.copy(selectedSourceIds = state.availableStoreIds()))
        }
    }

    fun selectVisibleSources(sourceIds: List<String>) {
        // Ids are trimmed and lowercased, blanks are dropped and duplicates removed. Only catalog
        // ids in this list remain selected, in catalog order, and every other store is deselected.
        val visible = sourceIds.map { it.trim().lowercase(Locale.US) }.filter { it.isNotBlank() }.distinct()
        _uiState.update { state ->
            state.copy(form = state.form.copy(selectedSourceIds = state.availableStoreIds().filter { visible.contains(it) }))
        }
    }

    /**
     * An empty selection makes validate reject searches, while enrichment then falls back to every
     * available store.
     */
    fun clearSelectedSources() {
        _uiState.update { state ->
            state.copy(
                form = state.form.copy(
                    selectedSourceIds = emptyList()
                )
            )
        }
    }

    /**
     * Loads the enabled stores, sorts them and reconciles the form selection with the new catalog.
     * A failed load only clears the loading flag, leaving the previous catalog and selection in
     * place.
     */
    fun refreshStoreCatalog() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingStoreCatalog = true) }
            try {
                // Settings are read inside the coroutine, so a call right after updateBaseUrl or
                // updateApiKey uses the new values.
                val settings = uiState.value.settings
                // Disabled stores are dropped before sorting and never become available or
                // selectable.
                val stores = repository.getStoreCatalog(settings.baseUrl, settings.apiKey, sessionId, appVersion)
                    .filter { it.enabled }
                    .sortedWith(
                        // Order is by country name, then by display name within each country.
                        StoreCatalogDisplayNameThenComparator(StoreCatalogCountryNameComparator())
                    )
                // The selection is reconciled inside the update, against the form as it is at that
                // moment.
                _uiState.update { state ->
                    val previousIds = state.availableStores.map { it.sourceId }
                    val nextIds = stores.map { it.sourceId }
                    // Selected ids that still exist in the new catalog.
                    val retained = state.form.selectedSourceIds.filter { it in nextIds }
                    // Keep surviving selections in catalog order; fall back to defaults only on the first load.
                    val source = when {
                        retained.isNotEmpty() -> nextIds.filter { it in retained }
                        // Example: a previous catalog [a, b] with selection [b], and a new catalog
                        // [a, c]. Nothing is retained and previousIds is not empty, so the
                        // selection becomes empty instead of falling back to defaults.
                        previousIds.isEmpty() -> defaultSelectedStoreIds(stores)
                        else -> retained
                    }
                    state.copy(
                        availableStores = stores,
                        form = state.form.copy(selectedSourceIds = source),
                        isLoadingStoreCatalog = false
                    )
                }
            } catch (error: Exception) {
                // Only logged. The UI gets no error for a failed catalog load.
                Log.w("RaltaZo", "Failed to load store catalog", error)
                _uiState.update { it.copy(isLoadingStoreCatalog = false) }
            }
        }
    }

    /**
     * Stores a captured image for an IMAGE search. Base64 text longer than 2,400,000 characters is
     * rejected with an error, and any image already set stays in place.
     */
    fun setCapturedImage(base64: String, summary: String) {
        val limit = 2_400_000
        if (base64.length > limit) {
            _uiState.update { it.copy(error = "Captured image is too large. Try a lower resolution photo.") }
            return
        }
        _uiState.update { state ->
            state.copy(
                form = state.form.copy(
                    imageBase64 = base64,
                    imageSummary = summary
                ),
                error = null
            )
        }
    }

    /**
     * Resets the image fields to the same values updateQueryType uses for IMAGE, and leaves error
     * untouched.
     */
    fun clearCapturedImage() {
        _uiState.update { state ->
            state.copy(
                form = state.form.copy(
                    imageBase64 = null,
                    imageSummary = "No image selected"
                )
            )
        }
    }

    /**
     * Returns false when a search is already running or the form fails validation. Returns true
     * once the search coroutine has been launched, and the outcome arrives later through uiState.
     */
    fun submitSearch(): Boolean {
        val state = _uiState.value
        // A submit while a search is running is ignored.
        if (state.isSearching) return false

        // A validation message is shown through error, and nothing is launched.
        val validationError = validate(state.form)
        if (validationError != null) {
            _uiState.update { it.copy(error = validationError) }
            return false
        }

        activeSearchJob = viewModelScope.launch {
            // Clears every search output before the create call, so offers or warnings from an
            // earlier search never mix with the new ones.
            _uiState.update { it.copy(isSearching = true, currentSearchId = null, currentStatus = "queued", progressCompletedSources = 0, progressTotalSources = null, offers = emptyList(), warnings = emptyList(), debugPrompts = emptyList(), error = null) }
            try {
                val current = _uiState.value
                // Built from the state after the reset above, using only the form's query, options
                // and selected stores.
                val request = buildRequest(current.form)
                val response = repository.createSearch(
                    current.settings.baseUrl,
                    current.settings.apiKey,
                    sessionId,
                    appVersion,
                    request
                )
                // The create response may already carry offers and progress, and they are shown
                // before the first poll.
                _uiState.update {
                    it.copy(
                        currentSearchId = response.searchId,
                        currentStatus = response.status,
                        progressCompletedSources = response.progressCompletedSources,
                        progressTotalSources = response.progressTotalSources,
                        offers = response.offers,
                        warnings = response.warnings,
                        debugPrompts = response.debugPrompts
                    )
                }
                // Suspends until the search ends or times out. isSearching stays true until then.
                pollSearchUntilDone(response.searchId)
            } catch (_: CancellationException) {
                _uiState.update { it.copy(isSearching = false, currentStatus = "cancelled", progressCompletedSources = null, progressTotalSources = null, error = null) }
            } catch (error: Exception) {
                // Any other failure, including a failed poll, ends with status "failed" and the
                // exception's message.
                _uiState.update { it.copy(isSearching = false, currentStatus = "failed", error = error.message ?: "Search failed.") }
            } finally {
                // Clears the handle on every exit from this job.
                activeSearchJob = null
            }
        }
        // A search was started. Its result only shows in uiState later.
        return true
    }

    /**
     * Stops the local job and updates state at once. It asks the server to cancel only when a
     * search id exists and the search looked active.
     */
    fun cancelActiveSearch() {
        val state = uiState.value
        val searchId = state.currentSearchId
        // Example: status "queued" with id "s1" notifies the server. A finished search, with
        // isSearching false and status "completed", does not.
        val shouldNotifyBackend = !searchId.isNullOrBlank() && (state.isSearching || state.currentStatus == "queued" || state.currentStatus == "running")

        // Cancelling makes the job's CancellationException branch run too, which sets the same
        // cancelled state.
        activeSearchJob?.cancel()
        activeSearchJob = null

        // Only a running search is marked cancelled, so pressing cancel after completion keeps the
        // finished results and status.
        _uiState.update {
            if (it.isSearching) {
                it.copy(isSearching = false, currentStatus = "cancelled", progressCompletedSources = null, progressTotalSources = null, error = null)
            } else {
                it
            }
        }

        if (shouldNotifyBackend) {
            // The server call runs after the local state is already final, so the UI never waits
            // for it.
            viewModelScope.launch {
                try {
                    // Uses the settings from the snapshot taken at the start of this method.
                    repository.cancelSearch(
                        state.settings.baseUrl,
                        state.settings.apiKey,
                        sessionId,
                        appVersion,
                        searchId ?: return@launch
                    )
                } catch (_: Exception) {
                    // Local UI state is already terminal; ignore backend cancellation failures.
                }
            }
        }
    }

    /**
     * Puts the server's status field in statusMessage, or "unknown" when the response has none. A
     * failure shows its exception message there instead.
     */
    fun healthCheck() {
        viewModelScope.launch {
            try {
                val current = uiState.value
                // Only the base URL is sent. Unlike the other calls, there is no API key, session
                // or version.
                val health = repository.health(current.settings.baseUrl)
                val status = health["status"] ?: "unknown"
                _uiState.update { it.copy(statusMessage = "Health: $status") }
            } catch (ex: Exception) {
                _uiState.update { it.copy(statusMessage = "Health check failed: ${ex.message}") }
            }
        }
    }

    /**
     * Loads the overview for a Google-linked profile, in this order: lists, price alerts, pending
     * invites, per-list metadata and favorites. All of it is applied in one update. Only the
     * profile check and the list load can fail the refresh, because the other loads keep their
     * current values on error.
     */
    fun refreshShoppingLists() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingShoppingLists = true,
                    shoppingListError = null,
                )
            }
            try {
                val current = uiState.value
                // Without a Google identity, requireGoogleLinkedProfile has already cleared list
                // state, ended the loading flags and set an error, so nothing more happens.
                val profile = requireGoogleLinkedProfile(current) ?: return@launch
                // Throws on failure, which sends the refresh to the catch below with nothing
                // applied.
                val lists = loadShoppingLists(current)
                // Fallbacks are read from the latest state at the time of each call.
                val priceAlerts = loadPriceAlertsSafely(current, _uiState.value.activePriceAlerts)
                val pendingInvites =
                    loadPendingShoppingListInvitesSafely(current, _uiState.value.incomingPendingInvites)
                val overviewMetadata = loadListOverviewMetadataSafely(
                    current,
                    lists,
                    profile.profileId,
                    _uiState.value.sharedWithByListId,
                    _uiState.value.estimatedCostByListId,
                )
                val favoriteItems = loadFavoriteShoppingItemsSafely(current, _uiState.value.favoriteShoppingItems)
                // favoriteShoppingItemNames is derived from the same favorites list, trimmed and
                // lowercased, so the set and the list always match after this update.
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        shoppingProfile = profile,
                        shoppingLists = lists,
                        sharedWithByListId = overviewMetadata.first,
                        estimatedCostByListId = overviewMetadata.second,
                        activePriceAlerts = priceAlerts,
                        incomingPendingInvites = pendingInvites,
                        favoriteShoppingItemNames = favoriteItems
                            .map { item -> item.normalizedName.trim().lowercase(Locale.US) }
                            .toSet(),
                        favoriteShoppingItems = favoriteItems,
                        shoppingListError = null,
                    )
                }
                // Runs after the profile and lists are in state, so a queued invite join can start
                // with a linked profile.
                consumePendingInviteToken()
            } catch (ex: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        shoppingListError = ex.message ?: "Failed to load shopping lists."
                    )
                }
            }
        }
    }

    /**
     * Opens one list: fetches its detail, refreshes the overview around it, then reloads item
     * suggestions. A blank id does nothing.
     */
    fun openShoppingList(listId: String) {
        val cleanListId = listId.trim()
        if (cleanListId.isBlank()) {
            return
        }

        viewModelScope.launch {
            // Both loading flags are set because the overview and the detail are reloaded
            // together.
            _uiState.update {
                it.copy(
                    isLoadingShoppingListDetail = true,
                    shoppingListError = null,
                    isLoadingShoppingLists = true
                )
            }
            try {
                val state = uiState.value
                val profile = requireGoogleLinkedProfile(state) ?: return@launch
                // The detail is fetched first. If this call or loadShoppingLists fails, the catch
                // leaves the previously selected list in state.
                val detail = repository.getShoppingListDetail(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = cleanListId
                )
                val shoppingLists = loadShoppingLists(state)
                val activePriceAlerts = loadPriceAlertsSafely(state, _uiState.value.activePriceAlerts)
                val (sharedWithByListId, estimatedCostByListId) = loadListOverviewMetadataSafely(
                    state,
                    shoppingLists,
                    profile.profileId,
                    _uiState.value.sharedWithByListId,
                    _uiState.value.estimatedCostByListId
                )
                val favoriteShoppingItems = loadFavoriteShoppingItemsSafely(
                    state,
                    _uiState.value.favoriteShoppingItems
                )
                _uiState.update { currentState ->
                    // Normalized favorite names, kept in list order
                    val names = favoriteShoppingItems
                        .asSequence()
                        .map { favorite -> favorite.normalizedName.trim().lowercase(Locale.US) }
                        .toCollection(LinkedHashSet())
                    // The new detail and the refreshed overview land in one update, so the screen
                    // never pairs the new list with the old overview.
                    currentState.copy(
                        shoppingProfile = profile,
                        shoppingLists = shoppingLists,
                        sharedWithByListId = sharedWithByListId,
                        estimatedCostByListId = estimatedCostByListId,
                        activePriceAlerts = activePriceAlerts,
                        isLoadingShoppingLists = false,
                        shoppingListError = null,
                        selectedShoppingList = detail,
                        isLoadingShoppingListDetail = false,
                        favoriteShoppingItems = favoriteShoppingItems,
                        favoriteShoppingItemNames = names
                    )
                }
                // Runs only after the detail is in state. It uses the empty query, so the
                // suggestion job skips its debounce delay.
                refreshShoppingListItemSuggestions()
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        shoppingListError = error.message ?: "Failed to load shopping list.",
                        isLoadingShoppingListDetail = false
                    )
                }
            }
        }
    }

    /**
     * Resets everything tied to an open list, including its suggestions and matches.
     */
    fun clearSelectedShoppingList() {
        // Running enrichment jobs are not cancelled here. Their results are dropped later because
        // their item is no longer in a selected list.
        _uiState.update {
            it.copy(
                selectedShoppingList = null,
                shoppingListError = null,
                shoppingListItemSuggestions = emptyList(),
                isLoadingShoppingListItemSuggestions = false,
                shoppingItemEnrichmentSuggestions = emptyList(),
                isRefreshingShoppingListMatches = false
            )
        }
    }

    fun dismissShoppingListNotice() {
        _uiState.update {
            it.copy(
                shoppingListNotice = null
            )
        }
    }

    /**
     * Clears the notice and the error together, whichever one is showing.
     */
    fun dismissFeedbackMessage() {
        _uiState.update {
            it.copy(feedbackNotice = null, feedbackError = null)
        }
    }

    /**
     * Checks input locally, then sends the message with a copy of the current settings. The report
     * carries an API key status instead of the key itself.
     */
    fun submitFeedbackReport(contactEmail: String, message: String) {
        // The email is optional. It is lowercased for the check and sent as null when blank.
        val cleanEmail = contactEmail.trim().lowercase(Locale.US)
        val cleanMessage = message.trim()

        if (cleanEmail.isNotBlank() && (!cleanEmail.contains("@") || !cleanEmail.substringAfter("@", "").contains("."))) {
            _uiState.update {
                it.copy(feedbackError = trlf(it.settings.appLanguageCode, "Enter a valid email or leave it empty."))
            }
            return
        }
        // Checked after the email, so an invalid email is reported first even when the message is
        // also empty.
        if (cleanMessage.isBlank()) {
            _uiState.update {
                it.copy(feedbackError = trlf(it.settings.appLanguageCode, "Feedback message is required."))
            }
            return
        }

        // Only reached with a valid or empty email and a message that is not blank.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isSubmittingFeedback = true,
                    feedbackNotice = null,
                    feedbackError = null
                )
            }
            try {
                val state = uiState.value
                val appSettings = state.settings
                // The base URL is both the target of the call and a field in the report.
                repository.submitFeedbackReport(
                    baseUrl = appSettings.baseUrl,
                    apiKey = appSettings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    request = FeedbackReportRequest(
                        email = cleanEmail.ifBlank { null },
                        message = cleanMessage,
                        appVersion = appVersion,
                        appLanguageCode = appSettings.appLanguageCode,
                        exactBarcodeOnly = appSettings.exactBarcodeOnly,
                        shakeToClearBought = appSettings.shakeToClearBought,
                        moveCheckedItemsToBottom = appSettings.moveCheckedItemsToBottom,
                        appNotificationsEnabled = appSettings.appNotificationsEnabled,
                        replaceMatchedItemNameByDefault = appSettings.replaceMatchedItemNameByDefault,
                        baseUrl = appSettings.baseUrl,
                        apiKeyStatus = feedbackApiKeyStatus(apiKeyRaw = appSettings.apiKey)
                    )
                )
                // The thank-you text is built with the language set at the time the reply arrives.
                _uiState.update {
                    it.copy(
                        isSubmittingFeedback = false,
                        feedbackNotice = trlf(it.settings.appLanguageCode, "Thank you for the feedback.")
                    )
                }
            } catch (error: Exception) {
                // Non-HTTP errors and other HTTP codes show their own message through
                // feedbackSubmissionErrorMessage.
                _uiState.update {
                    it.copy(
                        isSubmittingFeedback = false,
                        feedbackError = feedbackSubmissionErrorMessage(
                            lang = it.settings.appLanguageCode,
                            exc = error,
                        )
                    )
                }
            }
        }
    }

    // Creates a shopping list, optionally emails an invite for it, then refreshes the list overview.
    fun createShoppingList(
        name: String,
        color: String? = null,
        shareInviteEmail: String? = null,
    ) {
        // A blank name is rejected with a localized error before any network call.
        val cleanName = name.trim()
        if (cleanName.isBlank()) {
            _uiState.update { state ->
                state.copy(
                    error = trlf(state.settings.appLanguageCode, "List name is required."),
                )
            }
            return
        }
        // A blank color is sent as null.
        val normalizedColor = color?.trim()?.takeIf { it.isNotBlank() }
        // The optional invite email is trimmed and lowercased. A blank value means no invite is
        // sent.
        val normalizedShareEmail = shareInviteEmail
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotBlank() }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingShoppingLists = true, error = null) }
            try {
                val state = uiState.value
                // Also supplies the profile id used for the shared-with labels below.
                val activeProfile = requireGoogleLinkedProfile(state) ?: return@launch
                val createdList = repository.createShoppingList(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    name = cleanName,
                    color = normalizedColor,
                )
                // Starts as the plain success text. The invite step below may replace it.
                var createMessage = trlf(state.settings.appLanguageCode, "List created.")
                var shareResult: ShoppingListEmailInvite? = null
                // The invite is attempted only after the list exists. Its failure is caught right
                // here, so the new list is still kept and shown, with a notice that names the
                // error.
                if (!normalizedShareEmail.isNullOrBlank()) {
                    try {
                        shareResult = repository.shareShoppingListByEmail(
                            baseUrl = state.settings.baseUrl,
                            apiKey = state.settings.apiKey,
                            sessionId = sessionId,
                            appVersion = appVersion,
                            listId = createdList.listId,
                            email = normalizedShareEmail,
                        )
                        createMessage = trlf(
                            state.settings.appLanguageCode,
                            "List created. Invite email sent to %s.",
                            normalizedShareEmail,
                        )
                    } catch (error: Exception) {
                        createMessage = trlf(
                            state.settings.appLanguageCode,
                            "List created, but invite email failed: %s",
                            error.message ?: trlf(state.settings.appLanguageCode, "Unknown error."),
                        )
                    }
                }
                // Throws on failure. The list was created anyway, and the catch only reports the
                // message.
                val lists = loadShoppingLists(state)
                // The current maps are read from _uiState again rather than from the snapshot. The
                // first result holds shared-with data and the second holds estimated costs.
                val metadata = loadListOverviewMetadataSafely(
                    state = state,
                    lists = lists,
                    currentProfileId = activeProfile.profileId,
                    fallbackSharedWithByListId = _uiState.value.sharedWithByListId,
                    fallbackEstimatedCostByListId = _uiState.value.estimatedCostByListId,
                )
                // The new list becomes the selected list. latestEmailInvite becomes null when no
                // invite was sent or the invite failed, replacing any earlier invite.
                _uiState.update {
                    it.copy(
                        shoppingProfile = activeProfile,
                        shoppingLists = lists,
                        sharedWithByListId = metadata.first,
                        estimatedCostByListId = metadata.second,
                        isLoadingShoppingLists = false,
                        error = null,
                        selectedShoppingList = createdList,
                        shoppingListNotice = createMessage,
                        latestEmailInvite = shareResult,
                    )
                }
            } catch (error: Exception) {
                // Only failures of the create call or the list reload land here. An invite failure
                // has already been turned into the notice.
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        error = error.message
                            ?: trlf(it.settings.appLanguageCode, "Failed to create shopping list."),
                    )
                }
            }
        }
    }

    /**
     * Adds a typed item to the open list, unless an item with the same name and unit exists. In
     * that case it stores a pending duplicate action for the user to confirm. After adding, it
     * refreshes suggestions and starts a forced enrichment for the new item.
     */
    fun addShoppingListItem(
        name: String,
        quantity: String,
        unit: String,
        store: String,
        price: String,
        note: String,
    ) {
        // The open list is captured now, and the coroutine adds to this list id even if another
        // list is opened in the meantime.
        val selectedList = uiState.value.selectedShoppingList
        if (selectedList == null) {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "Open a list first.")) }
            return
        }
        val trimmedName = name.trim()
        if (trimmedName.isBlank()) {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "Item name is required.")) }
            return
        }
        // A blank unit becomes "pcs", which is also how the duplicate check treats blank units.
        val normalizedUnit = unit.trim().ifBlank { "pcs" }
        viewModelScope.launch {
            var createdItem: ShoppingListItem? = null
            // Sets the detail loading flag. applyShoppingListDetail, the duplicate branch or the
            // catch clears it.
            _uiState.update { it.copy(isLoadingShoppingListDetail = true, error = null) }
            try {
                val currentState = uiState.value
                requireGoogleLinkedProfile(currentState) ?: return@launch
                // Checks against the detail captured above. On a match it stops with a pending
                // action, and no item is added.
                buildPendingDuplicateListAction(
                    detail = selectedList,
                    listId = selectedList.listId,
                    itemName = trimmedName,
                    quantity = quantity,
                    unit = normalizedUnit,
                )?.let { pendingDuplicateAction ->
                    _uiState.update {
                        it.copy(
                            isLoadingShoppingListDetail = false,
                            pendingDuplicateListAction = pendingDuplicateAction,
                        )
                    }
                    return@launch
                }
                // Quantity and price accept a comma as the decimal separator, and text that
                // doesn't parse is sent as null. Currency is "EUR" whenever any price text was
                // typed. Example: quantity "1,5" is sent as 1.5.
                val detail = repository.addShoppingListItem(
                    baseUrl = currentState.settings.baseUrl,
                    apiKey = currentState.settings.apiKey,
                    sessionId,
                    appVersion,
                    selectedList.listId,
                    ShoppingListItemUpsertRequest(
                        name = trimmedName,
                        quantity = quantity.trim().takeIf { it.isNotBlank() }?.replace(',', '.')?.toDoubleOrNull(),
                        unit = normalizedUnit,
                        store = store.trim().takeIf { it.isNotBlank() },
                        price = price.trim().takeIf { it.isNotBlank() }?.replace(',', '.')?.toDoubleOrNull(),
                        currency = price.trim().takeIf { it.isNotBlank() }?.let { "EUR" },
                        note = note.trim().takeIf { it.isNotBlank() },
                        offerUrl = null,
                    ),
                )
                // Finds the new item in the returned detail by normalized name, taking the most
                // recently updated match.
                createdItem = findLatestShoppingListItem(detail, trimmedName)
                // Also reloads the overview and clears both loading flags.
                applyShoppingListDetail(detail)
                _uiState.update { it.copy(shoppingListNotice = trlf(it.settings.appLanguageCode, "Item added.")) }
                // Uses the item name as the query, so the suggestion job waits 180 ms before
                // loading.
                refreshShoppingListItemSuggestions(trimmedName)
                // Forced, so matching runs even when the item was added with a store and a price.
                createdItem?.let { item ->
                    maybeEnrichShoppingListItem(item, forceRefresh = true)
                }
            } catch (exception: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingListDetail = false,
                        error = exception.message
                            ?: trlf(it.settings.appLanguageCode, "Failed to add shopping list item."),
                    )
                }
            }
        }
    }

    // Adds an offer as an item to the given shopping list and refreshes the list overview.
    // A possible duplicate in the list is reported as a pending action instead of being added.
    fun addOfferToShoppingList(
        listId: String,
        offer: OfferResult,
        itemName: String,
        quantity: String,
        unit: String,
        store: String,
    ) {
        val safeListId = listId.trim()
        // A blank id is rejected before the coroutine starts, so isLoadingShoppingLists is never set.
        if (safeListId.isBlank()) {
            _uiState.update {
                it.copy(error = trlf(it.settings.appLanguageCode, "Choose a list first."))
            }
            return
        }
        // A blank item name falls back to the offer's title.
        val safeItemName = itemName.trim().ifBlank { offer.title.trim() }
        // The unit parameter is shadowed by its cleaned value. Blank becomes "pcs".
        val unit = unit.trim().ifBlank { "pcs" }
        // The coroutine uses the list-overview loading flag, not the detail one, because the
        // target list need not be open.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingShoppingLists = true,
                    error = null,
                )
            }
            try {
                val state = uiState.value
                val shoppingProfile = requireGoogleLinkedProfile(state) ?: return@launch
                // Unlike addShoppingListItem, the duplicate check uses a freshly fetched detail of
                // the target list.
                val duplicateDetail = repository.getShoppingListDetail(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = safeListId,
                )
                val pendingDuplicate =
                    buildPendingDuplicateListAction(
                        detail = duplicateDetail,
                        listId = safeListId,
                        itemName = safeItemName,
                        quantity = quantity,
                        unit = unit,
                    )
                // On a duplicate, the pending action is stored, the loading flag is cleared and
                // nothing is added.
                if (pendingDuplicate != null) {
                    _uiState.update {
                        it.copy(
                            isLoadingShoppingLists = false,
                            pendingDuplicateListAction = pendingDuplicate,
                        )
                    }
                    return@launch
                }
                val safeQuantity = quantity.trim().takeIf { it.isNotBlank() }
                // Comma decimals are accepted. Unparsable or blank quantity is sent as null.
                val normalizedQty = safeQuantity?.replace(',', '.')?.toDoubleOrNull()
                // A blank store becomes the offer source's catalog display name, or a name built
                // from the source id.
                val storeValue =
                    store.trim().ifBlank { state.viewModelSourceDisplayName(offer.source) }
                val price = offer.price
                // The offer's price is sent as it is. A blank offer currency becomes "EUR".
                val currency = offer.currency.trim().ifBlank { "EUR" }
                // offerUrl prefers the affiliate link. The detail this call returns is not
                // applied, so selectedShoppingList is left as it was.
                repository.addShoppingListItem(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = safeListId,
                    request =
                        ShoppingListItemUpsertRequest(
                            name = safeItemName,
                            quantity = normalizedQty,
                            unit = unit,
                            store = storeValue,
                            price = price,
                            currency = currency,
                            note = buildOfferListNote(),
                            offerUrl = offer.affiliateUrl ?: offer.url,
                        ),
                )

                val lists = loadShoppingLists(state)
                val pendingInvites =
                    loadPendingShoppingListInvitesSafely(
                        state,
                        _uiState.value.incomingPendingInvites,
                    )
                val (sharedWithByListId, estimatedCostByListId) =
                    loadListOverviewMetadataSafely(
                        state = state,
                        lists = lists,
                        currentProfileId = shoppingProfile.profileId,
                        fallbackSharedWithByListId = _uiState.value.sharedWithByListId,
                        fallbackEstimatedCostByListId = _uiState.value.estimatedCostByListId,
                    )
                // The overview, pending invites and labels are refreshed. The open detail is not
                // touched.
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        shoppingLists = lists,
                        incomingPendingInvites = pendingInvites,
                        sharedWithByListId = sharedWithByListId,
                        estimatedCostByListId = estimatedCostByListId,
                        shoppingListNotice = trlf(it.settings.appLanguageCode, "Added to list."),
                        error = null,
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to add offer to list."),
                    )
                }
            }
        }
    }

    /**
     * Creates a list, adds the offer as its first item and opens it. No duplicate check runs,
     * because the list is new. Errors here go to shoppingListError rather than error.
     */
    fun createShoppingListAndAddOffer(
        name: String,
        offer: OfferResult,
        itemName: String,
        quantity: String,
        unit: String,
        store: String
    ) {
        val normalizedName = name.trim()
        // A blank item name falls back to the offer title, and a blank unit to "pcs".
        val normalizedItemName = itemName.trim().ifBlank { offer.title.trim() }
        val normalizedUnit = unit.trim().ifBlank { "pcs" }
        // Only the list name can reject the call before the coroutine starts.
        if (normalizedName.isBlank()) {
            _uiState.update { current ->
                current.copy(shoppingListError = trlf(current.settings.appLanguageCode, "List name is required."))
            }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingShoppingLists = true, shoppingListError = null) }
            try {
                val state = uiState.value
                val profile = requireGoogleLinkedProfile(state) ?: return@launch
                // No color is sent for a list created this way.
                val list = repository.createShoppingList(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    name = normalizedName
                )
                // Same store fallback as addOfferToShoppingList: the display name of the offer's
                // source.
                val sourceStore = store.trim().ifBlank { state.viewModelSourceDisplayName(offer.source) }
                repository.addShoppingListItem(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = list.listId,
                    request = ShoppingListItemUpsertRequest(
                        name = normalizedItemName,
                        quantity = quantity.trim().takeIf { it.isNotBlank() }?.replace(',', '.')?.toDoubleOrNull(),
                        unit = normalizedUnit,
                        store = sourceStore,
                        price = offer.price,
                        currency = offer.currency.trim().ifBlank { "EUR" },
                        note = buildOfferListNote(),
                        offerUrl = offer.affiliateUrl ?: offer.url
                    )
                )
                // Fetched after the add so that the opened list already contains the new item.
                val detail = repository.getShoppingListDetail(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = list.listId
                )
                val lists = loadShoppingLists(state)
                val invites = loadPendingShoppingListInvitesSafely(state, _uiState.value.incomingPendingInvites)
                val (sharedWithByListId, estimatedCostByListId) = loadListOverviewMetadataSafely(
                    state = state,
                    lists = lists,
                    currentProfileId = profile.profileId,
                    fallbackSharedWithByListId = _uiState.value.sharedWithByListId,
                    fallbackEstimatedCostByListId = _uiState.value.estimatedCostByListId
                )
                // The new list becomes the selected one in the same update as the overview.
                _uiState.update { current ->
                    current.copy(
                        isLoadingShoppingLists = false,
                        shoppingLists = lists,
                        sharedWithByListId = sharedWithByListId,
                        estimatedCostByListId = estimatedCostByListId,
                        incomingPendingInvites = invites,
                        shoppingListError = null,
                        shoppingListNotice = trlf(current.settings.appLanguageCode, "Created list and added item."),
                        selectedShoppingList = detail
                    )
                }
            } catch (e: Exception) {
                // Create, add and reload failures all land here with a single message.
                _uiState.update { current ->
                    current.copy(
                        isLoadingShoppingLists = false,
                        shoppingListError = e.message ?: trlf(current.settings.appLanguageCode, "Failed to create list and add item.")
                    )
                }
            }
        }
    }

	    /**
	     * Renames or recolors a list and refreshes the overview. The open detail is replaced only
	     * when it is the same list.
	     */
	    fun updateShoppingList(listId: String, name: String, color: String? = null) {
	        val trimmedListId = listId.trim()
	        val trimmedName = name.trim()
	        // The id is checked before the name, so a blank id reports "Choose a list first." even
	        // when the name is blank too.
	        if (trimmedListId.isBlank()) {
	            _uiState.update {
	                it.copy(shoppingListError = trlf(it.settings.appLanguageCode, "Choose a list first."))
	            }
	            return
	        }
	        if (trimmedName.isBlank()) {
	            _uiState.update {
	                it.copy(shoppingListError = trlf(it.settings.appLanguageCode, "List name is required."))
	            }
	            return
	        }

	        // Both validation errors above went to shoppingListError without starting the
	        // coroutine.
	        viewModelScope.launch {
	            _uiState.update {
	                it.copy(
	                    shoppingListError = null,
	                    isLoadingShoppingLists = true
	                )
	            }

	            try {
	                val snapshot = uiState.value
	                val currentUser = requireGoogleLinkedProfile(snapshot) ?: return@launch
	                // A blank or whitespace-only color is sent as a null color, not an empty
	                // string.
	                val updatedList = repository.updateShoppingList(
	                    baseUrl = snapshot.settings.baseUrl,
	                    apiKey = snapshot.settings.apiKey,
	                    sessionId = sessionId,
	                    appVersion = appVersion,
	                    listId = trimmedListId,
	                    name = trimmedName,
	                    color = color?.trim()?.ifBlank { null }
	                )
	                // Reloaded after the update, so the overview shows the new name and color.
	                val lists = loadShoppingLists(snapshot)
	                val (sharedWithByListId, estimatedCostByListId) = loadListOverviewMetadataSafely(
	                    state = snapshot,
	                    lists = lists,
	                    currentProfileId = currentUser.profileId,
	                    fallbackSharedWithByListId = _uiState.value.sharedWithByListId,
	                    fallbackEstimatedCostByListId = _uiState.value.estimatedCostByListId
	                )
	                // The profile from the check is written back, along with the overview.
	                _uiState.update {
	                    it.copy(
	                        shoppingProfile = currentUser,
	                        shoppingLists = lists,
	                        sharedWithByListId = sharedWithByListId,
	                        estimatedCostByListId = estimatedCostByListId,
	                        shoppingListError = null,
	                        selectedShoppingList = if (it.selectedShoppingList?.listId == trimmedListId) {
	                            // The open list was the edited one, so the server's updated
	                            // version replaces it.
	                            updatedList
	                        } else {
	                            // Another open list is kept as it was.
	                            it.selectedShoppingList
	                        },
	                        shoppingListNotice = trlf(it.settings.appLanguageCode, "List updated."),
	                        isLoadingShoppingLists = false
	                    )
	                }
	            } catch (exception: Exception) {
	                _uiState.update {
	                    it.copy(
	                        shoppingListError = exception.message
	                            ?: trlf(it.settings.appLanguageCode, "Failed to update list."),
	                        isLoadingShoppingLists = false
	                    )
	                }
	            }
	        }
	    }

    /**
     * Saves edits to one item of the open list, then refreshes suggestions for the new name. The
     * item's stored offer URL is carried over, so editing never drops it.
     */
    fun updateShoppingListItem(
        itemId: String,
        name: String,
        quantity: String,
        unit: String,
        store: String,
        price: String,
        note: String,
    ) {
        // The open list is read before validation. Its items supply the existing offerUrl below.
        val state = uiState.value
        val detail = state.selectedShoppingList
        if (detail == null) {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "Open a list first.")) }
            return
        }
        // Validation runs before launching, so these errors never set isLoadingShoppingListDetail.
        val safeName = name.trim()
        if (safeName.isBlank()) {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "Item name is required.")) }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingShoppingListDetail = true, error = null) }
            try {
                val currentState = uiState.value
                // Only the presence of a linked profile matters here.
                requireGoogleLinkedProfile(currentState) ?: return@launch
                val baseUrl = currentState.settings.baseUrl
                val apiKey = currentState.settings.apiKey
                // Example: price " 3,50 " becomes 3.5 with currency "EUR". The currency is set
                // whenever the price text is non-blank, even if it doesn't parse. Quantity text
                // that doesn't parse is sent as null, and a blank unit is sent as "pcs".
                val payload =
                    ShoppingListItemUpsertRequest(
                        name = safeName,
                        quantity = quantity.trim().takeIf { it.isNotBlank() }?.toDoubleOrNull(),
                        unit = unit.trim().ifBlank { "pcs" },
                        store = store.trim().takeIf { it.isNotBlank() },
                        // Accept a comma as decimal separator.
                        price = price.trim().takeIf { it.isNotBlank() }?.replace(',', '.')?.toDoubleOrNull(),
                        currency = price.trim().takeIf { it.isNotBlank() }?.let { "EUR" },
                        note = note.trim().takeIf { it.isNotBlank() },
                        offerUrl = detail.items.firstOrNull { it.itemId == itemId }?.offerUrl,
                    )
                // The list id comes from the detail captured at call time, not from the latest
                // state.
                val updated =
                    repository.updateShoppingListItem(
                        baseUrl,
                        apiKey,
                        sessionId,
                        appVersion,
                        detail.listId,
                        itemId,
                        payload,
                    )
                // Applies the returned detail, which also reloads the overview and clears the
                // loading flags.
                applyShoppingListDetail(updated)
                // Debounced suggestion reload keyed on the edited name.
                refreshShoppingListItemSuggestions(safeName)
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingListDetail = false,
                        error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to update shopping list item."),
                    )
                }
            }
        }
    }


    fun toggleShoppingListItem(itemId: String, checked: Boolean) {
        // Does nothing when no list is open.
        val currentDetail = uiState.value.selectedShoppingList ?: return
        // Unlike updates, a toggle does not set isLoadingShoppingListDetail.
        viewModelScope.launch {
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                val baseUrl = state.settings.baseUrl
                val apiKey = state.settings.apiKey
                // The server returns the updated detail, so no extra fetch is needed.
                val updated =
                    repository.toggleShoppingListItem(
                        baseUrl,
                        apiKey,
                        sessionId,
                        appVersion,
                        currentDetail.listId,
                        itemId,
                        checked,
                    )
                // Errors show in error, and there is no loading flag to reset.
                applyShoppingListDetail(updated)
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to toggle item."))
                }
            }
        }
    }

    /**
     * Deletes one item, then fetches the list again and applies it.
     */
    fun deleteShoppingListItem(itemId: String) {
        val current = uiState.value
        val selectedList = current.selectedShoppingList ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingShoppingListDetail = true, error = null) }
            try {
                // Settings come from the state after the loading flag was set.
                val latest = uiState.value
                requireGoogleLinkedProfile(latest) ?: return@launch
                repository.deleteShoppingListItem(
                    baseUrl = latest.settings.baseUrl,
                    apiKey = latest.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedList.listId,
                    itemId = itemId,
                )
                // The fresh detail reflects the removal and is applied with the overview reload.
                val detail = repository.getShoppingListDetail(
                    baseUrl = latest.settings.baseUrl,
                    apiKey = latest.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedList.listId,
                )
                applyShoppingListDetail(detail)
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to delete item."), isLoadingShoppingListDetail = false)
                }
            }
        }
    }

    /**
     * Deletes every checked item of the open list one at a time, and remembers them for
     * undoClearBoughtShoppingListItems.
     */
    fun clearBoughtShoppingListItems() {
        val current = uiState.value
        val selectedList = current.selectedShoppingList ?: return
        // Checked items come from the local detail at call time.
        val itemsToDelete = selectedList.items.filter { it.checked }
        // With nothing checked, the user gets only a notice.
        if (itemsToDelete.isEmpty()) {
            _uiState.update { it.copy(shoppingListNotice = trlf(it.settings.appLanguageCode, "No bought items to clear.")) }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingShoppingListDetail = true, error = null) }
            try {
                val latest = uiState.value
                requireGoogleLinkedProfile(latest) ?: return@launch
                // Deletes run in order. If one fails, the catch reports it, earlier deletes stay
                // done and no undo is recorded.
                itemsToDelete.forEach { item ->
                    repository.deleteShoppingListItem(
                        baseUrl = latest.settings.baseUrl,
                        apiKey = latest.settings.apiKey,
                        sessionId = sessionId,
                        appVersion = appVersion,
                        listId = selectedList.listId,
                        itemId = item.itemId,
                    )
                }
                // Recorded only after every delete succeeded, and it replaces any earlier undo.
                pendingClearedItemsUndo = ClearedShoppingItemsUndo(
                    listId = selectedList.listId,
                    items = itemsToDelete,
                )
                // Fetched after the deletes so the applied detail lacks the cleared items.
                val detail = repository.getShoppingListDetail(
                    baseUrl = latest.settings.baseUrl,
                    apiKey = latest.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedList.listId,
                )
                applyShoppingListDetail(detail)
                // Example: three cleared items give "Cleared 3 bought items.", and one gives the
                // singular text.
                _uiState.update {
                    it.copy(
                        shoppingListNotice = trlf(
                            it.settings.appLanguageCode,
                            if (itemsToDelete.size == 1) "Cleared %d bought item." else "Cleared %d bought items.",
                            itemsToDelete.size,
                        ),
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to clear bought items."), isLoadingShoppingListDetail = false)
                }
            }
        }
    }

    /**
     * Re-adds each remembered item through addShoppingListItem. Items that had a price keep their
     * currency or get "EUR".
     */
    fun undoClearBoughtShoppingListItems() {
        // Does nothing when no clear has been recorded.
        val undoState = pendingClearedItemsUndo ?: return
        viewModelScope.launch {
            _uiState.update { current ->
                current.copy(
                    isLoadingShoppingListDetail = true,
                    error = null
                )
            }
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                // Items are added one at a time. A failure keeps the undo record, so the next undo
                // tries every item again, including ones already re-added.
                undoState.items.forEach { item ->
                    repository.addShoppingListItem(
                        baseUrl = state.settings.baseUrl,
                        apiKey = state.settings.apiKey,
                        sessionId = sessionId,
                        appVersion = appVersion,
                        listId = undoState.listId,
                        request = ShoppingListItemUpsertRequest(
                            name = item.name,
                            quantity = item.quantity,
                            unit = item.unit?.takeIf { it.isNotBlank() } ?: "pcs",
                            store = item.store?.trim()?.takeIf { it.isNotBlank() },
                            price = item.price,
                            currency = if (item.price != null) {
                                // Example: price 2.0 with currency " eur" is sent as "EUR". A null
                                // price sends no currency at all.
                                item.currency?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotBlank() } ?: "EUR"
                            } else {
                                null
                            },
                            note = item.note?.trim()?.takeIf { it.isNotBlank() },
                            offerUrl = item.offerUrl
                        )
                    )
                }
                // Cleared only after every item was re-added.
                pendingClearedItemsUndo = null
                val detail = repository.getShoppingListDetail(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = undoState.listId
                )
                applyShoppingListDetail(detail)
                // Example: two restored items give "Restored 2 items.".
                _uiState.update { current ->
                    current.copy(
                        shoppingListNotice = trlf(
                            current.settings.appLanguageCode,
                            if (undoState.items.size == 1) "Restored %d item." else "Restored %d items.",
                            undoState.items.size
                        )
                    )
                }
            } catch (e: Exception) {
                _uiState.update { current ->
                    current.copy(
                        isLoadingShoppingListDetail = false,
                        error = e.message ?: trlf(current.settings.appLanguageCode, "Failed to restore cleared items.")
                    )
                }
            }
        }
    }

    /**
     * Deletes a list by archiving it, reloads the overview and closes the detail if it was this
     * list.
     */
    fun deleteShoppingList(listId: String) {
        val normalizedListId = listId.trim()
        if (normalizedListId.isBlank()) {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "Choose a list first.")) }
            return
        }
        viewModelScope.launch {
            _uiState.update { current ->
                current.copy(
                    isLoadingShoppingLists = true,
                    error = null
                )
            }
            try {
                val state = uiState.value
                val profile = requireGoogleLinkedProfile(state) ?: return@launch
                // Deleting a list archives it on the server.
                repository.updateShoppingList(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = normalizedListId,
                    archived = true
                )
                // loadShoppingLists leaves out archived lists, so the deleted list disappears from
                // the overview here.
                val refreshedLists = loadShoppingLists(state)
                val (sharedWithByListId, estimatedCostByListId) = loadListOverviewMetadataSafely(
                    state = state,
                    lists = refreshedLists,
                    currentProfileId = profile.profileId,
                    fallbackSharedWithByListId = _uiState.value.sharedWithByListId,
                    fallbackEstimatedCostByListId = _uiState.value.estimatedCostByListId
                )
                // The open detail is dropped only when it belongs to the deleted list.
                _uiState.update { current ->
                    current.copy(
                        shoppingProfile = profile,
                        isLoadingShoppingLists = false,
                        shoppingListNotice = trlf(current.settings.appLanguageCode, "List deleted."),
                        error = null,
                        shoppingLists = refreshedLists,
                        sharedWithByListId = sharedWithByListId,
                        estimatedCostByListId = estimatedCostByListId,
                        selectedShoppingList = current.selectedShoppingList
                            ?.takeIf { it.listId != normalizedListId }
                    )
                }
            } catch (e: Exception) {
                _uiState.update { current ->
                    current.copy(
                        isLoadingShoppingLists = false,
                        error = e.message ?: trlf(current.settings.appLanguageCode, "Failed to delete list.")
                    )
                }
            }
        }
    }

    // Email-invite and shopping-list member actions, which trim and validate input, update the
    // UI state, and run repository calls in a coroutine scope.
    fun shareShoppingListWithEmail(
        listId: String,
        email: String
    ) {
        // The email is trimmed and lowercased. No format check is made here.
        val normalizedListId = listId.trim()
        val normalized = email.trim().lowercase(Locale.US)
        if (normalizedListId.isBlank()) {
            _uiState.update { it.copy(error = "Choose a list first.") }
            return
        }
        if (normalized.isBlank()) {
            _uiState.update { it.copy(error = "Email is required.") }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingShoppingLists = true,
                    error = null
                )
            }
            try {
                val state = uiState.value
                val profile = requireGoogleLinkedProfile(state) ?: return@launch
                // The response supplies the code shown in the notice and is stored as
                // latestEmailInvite.
                val preview = repository.shareShoppingListByEmail(
                    state.settings.baseUrl,
                    state.settings.apiKey,
                    sessionId,
                    appVersion,
                    normalizedListId,
                    normalized
                )
                // Fetched again to rebuild the shared-with and cost labels of this one list,
                // without reloading the whole overview.
                val detail = repository.getShoppingListDetail(
                    state.settings.baseUrl,
                    state.settings.apiKey,
                    sessionId,
                    appVersion,
                    normalizedListId
                )
                // Uses the profile id returned by the check above.
                val sharedWithLabels = detail.buildSharedWithLabels(profile.profileId)
                val estimatedCost = detail.buildEstimatedCostLabel()
                _uiState.update {
                    // Only this list's entries in the two maps change. A null or blank cost label
                    // removes the list's cost entry instead of storing empty text.
                    it.copy(
                        sharedWithByListId = it.sharedWithByListId + (normalizedListId to sharedWithLabels),
                        estimatedCostByListId = estimatedCost
                            ?.takeIf { value -> value.isNotBlank() }
                            ?.let { value -> it.estimatedCostByListId + (normalizedListId to value) }
                            ?: (it.estimatedCostByListId - normalizedListId),
                        selectedShoppingList = if (it.selectedShoppingList?.listId == normalizedListId) {
                            detail
                        } else {
                            it.selectedShoppingList
                        },
                        isLoadingShoppingLists = false,
                        error = null,
                        shoppingListNotice = trl(
                            it.settings.appLanguageCode,
                            "Invite email sent to $normalized. Code: ${preview.code}.",
                            "Povabilo je bilo poslano na $normalized. Koda: ${preview.code}."
                        ),
                        latestEmailInvite = preview
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        error = error.message ?: "Failed to send invite email."
                    )
                }
            }
        }
    }

    /**
     * Removes a member and updates this list's shared-with and cost entries from the detail the
     * server returns.
     */
    fun deleteShoppingListMember(
        listId: String,
        memberProfileId: String
    ) {
        val normalizedListId = listId.trim()
        val normalizedMemberProfileId = memberProfileId.trim()
        // A blank list id or a blank member id gives the same error.
        if (normalizedListId.isBlank() || normalizedMemberProfileId.isBlank()) {
            _uiState.update {
                it.copy(error = trlf(it.settings.appLanguageCode, "Choose a member first."))
            }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingShoppingLists = true,
                    error = null
                )
            }
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                val detail = repository.deleteShoppingListMember(
                    state.settings.baseUrl,
                    state.settings.apiKey,
                    sessionId,
                    appVersion,
                    normalizedListId,
                    normalizedMemberProfileId
                )
                // The current profile id comes from the snapshot's profile, which may be null, not
                // from the profile returned by the check.
                val sharedWithLabels = detail.buildSharedWithLabels(state.shoppingProfile?.profileId)
                val estimatedCost = detail.buildEstimatedCostLabel()
                // Same per-list map update as in shareShoppingListWithEmail.
                _uiState.update {
                    it.copy(
                        sharedWithByListId = it.sharedWithByListId + (normalizedListId to sharedWithLabels),
                        estimatedCostByListId = estimatedCost
                            ?.takeIf { value -> value.isNotBlank() }
                            ?.let { value -> it.estimatedCostByListId + (normalizedListId to value) }
                            ?: (it.estimatedCostByListId - normalizedListId),
                        selectedShoppingList = if (it.selectedShoppingList?.listId == normalizedListId) {
                            detail
                        } else {
                            it.selectedShoppingList
                        },
                        isLoadingShoppingLists = false,
                        error = null,
                        shoppingListNotice = trlf(
                            it.settings.appLanguageCode,
                            "Member removed."
                        )
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        error = error.message
                            ?: trlf(it.settings.appLanguageCode, "Failed to remove member.")
                    )
                }
            }
        }
    }

    // Creating, deleting and queueing shopping list invites, which update the UI state as each
    // step runs.
    fun createShoppingListInvite(listId: String) {
        // Creates a shareable invite and stores it as latestInvite. No list data is reloaded. A
        // blank id returns silently, without an error.
        val selectedListId = listId.trim()
        if (selectedListId.isBlank()) {
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingShoppingLists = true,
                    error = null
                )
            }
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                val invite = repository.createShoppingListInvite(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedListId
                )
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        error = null,
                        latestInvite = invite,
                        shoppingListNotice = trlf(it.settings.appLanguageCode, "Invite ready to share.")
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to create invite.")
                    )
                }
            }
        }
    }

    /**
     * Removes an invite and updates only this list's shared-with and cost entries from the
     * returned detail.
     */
    fun deleteShoppingListInvite(listId: String, inviteId: String) {
        val selectedListId = listId.trim()
        val selectedInviteId = inviteId.trim()
        // A blank list id or invite id gives the same error.
        if (selectedListId.isBlank() || selectedInviteId.isBlank()) {
            _uiState.update {
                it.copy(error = trlf(it.settings.appLanguageCode, "Choose an invite first."))
            }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(isLoadingShoppingLists = true, error = null)
            }
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                val detail = repository.deleteShoppingListInvite(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedListId,
                    inviteId = selectedInviteId
                )
                val sharedWithLabels = detail.buildSharedWithLabels(
                    currentProfileId = state.shoppingProfile?.profileId
                )
                val costLabel = detail.buildEstimatedCostLabel()
                _uiState.update {
                    // Same rule as sharing: a null or blank label removes the list's cost entry.
                    val estimatedCostByListId = if (costLabel.isNullOrBlank()) {
                        it.estimatedCostByListId - selectedListId
                    } else {
                        it.estimatedCostByListId + (selectedListId to costLabel)
                    }
                    it.copy(
                        isLoadingShoppingLists = false,
                        sharedWithByListId = it.sharedWithByListId + (selectedListId to sharedWithLabels),
                        estimatedCostByListId = estimatedCostByListId,
                        selectedShoppingList = if (it.selectedShoppingList?.listId == selectedListId) detail else it.selectedShoppingList,
                        error = null,
                        shoppingListNotice = trlf(it.settings.appLanguageCode, "Invite removed.")
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to remove invite.")
                    )
                }
            }
        }
    }

    /**
     * Stores the token from an invite link and tries to join at once. Without a Google-linked
     * profile the token stays queued and is tried again by later calls to
     * consumePendingInviteToken.
     */
    fun queueInviteToken(token: String) {
        val normalizedToken = token.trim()
        if (normalizedToken.isBlank()) {
            return
        }
        // A newer link replaces an older queued token.
        pendingInviteToken = normalizedToken
        // The notice is set before the join attempt, and a successful join replaces it.
        _uiState.update {
            it.copy(
                shoppingListNotice = trlf(
                    it.settings.appLanguageCode,
                    "Invite link opened. Sign in with Google to accept the shared list."
                )
            )
        }
        // Does nothing if a join for a queued token is already running.
        consumePendingInviteToken()
    }

    /**
     * Joins a shared list from a code or token the user typed and opens it. Errors go to
     * shoppingListError.
     */
    fun joinShoppingList(codeOrToken: String) {
        val trimmed = codeOrToken.trim()
        if (trimmed.isBlank()) {
            _uiState.update { it.copy(shoppingListError = trlf(it.settings.appLanguageCode, "Invite code or token is required.")) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingShoppingLists = true, shoppingListError = null) }
            try {
                val state = uiState.value
                val profile = requireGoogleLinkedProfile(state) ?: return@launch
                // Short values without a dot are join codes; anything else is an invite token.
                val detail = if (trimmed.contains(".") || trimmed.length > 12) {
                    repository.joinShoppingList(state.settings.baseUrl, state.settings.apiKey, sessionId, appVersion, shareToken = trimmed)
                } else {
                    // For example "ABCD1234" (8 characters, no dot) goes as code, while a
                    // 13-character value goes as shareToken even without a dot.
                    repository.joinShoppingList(state.settings.baseUrl, state.settings.apiKey, sessionId, appVersion, code = trimmed)
                }
                // Lists are reloaded after the join so the joined list appears in the overview.
                val lists = loadShoppingLists(state)
                // The profile id is passed as currentProfileId here, not the view model's sessionId
                // used for the repository calls.
                val (sharedMetadata, estimateMetadata) = loadListOverviewMetadataSafely(
                    state = state,
                    lists = lists,
                    currentProfileId = profile.profileId,
                    fallbackSharedWithByListId = _uiState.value.sharedWithByListId,
                    fallbackEstimatedCostByListId = _uiState.value.estimatedCostByListId
                )
                val pendingInvites = loadPendingShoppingListInvitesSafely(state, _uiState.value.incomingPendingInvites)
                // A successful manual join also drops any queued invite token.
                pendingInviteToken = null
                _uiState.update {
                    it.copy(
                        shoppingProfile = profile,
                        shoppingLists = lists,
                        sharedWithByListId = sharedMetadata,
                        estimatedCostByListId = estimateMetadata,
                        incomingPendingInvites = pendingInvites,
                        isLoadingShoppingLists = false,
                        shoppingListError = null,
                        selectedShoppingList = detail,
                        shoppingListNotice = trlf(it.settings.appLanguageCode, "Joined shared list.")
                    )
                }
            } catch (throwable: Exception) {
                _uiState.update { it.copy(isLoadingShoppingLists = false, shoppingListError = throwable.message ?: trlf(it.settings.appLanguageCode, "Failed to join shared list.")) }
            }
        }
    }
    /**
     * Accepts an incoming invite. The returned list detail is applied and so becomes the open
     * list, and then pending invites are reloaded.
     */
    fun acceptPendingShoppingListInvite(inviteId: String) {
        val normalizedInviteId = inviteId.trim()
        if (normalizedInviteId.isBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingShoppingLists = true, shoppingListError = null) }
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                val detail = repository.acceptShoppingListInvite(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    inviteId = normalizedInviteId
                )
                // Also clears both loading flags, so the update below only changes invites and the
                // notice.
                applyShoppingListDetail(detail)
                // Read after the apply, so the fallback is the latest invite list.
                val refreshedState = uiState.value
                val refreshedPendingInvites = loadPendingShoppingListInvitesSafely(refreshedState, refreshedState.incomingPendingInvites)
                _uiState.update {
                    it.copy(
                        incomingPendingInvites = refreshedPendingInvites,
                        shoppingListNotice = trl(
                            it.settings.appLanguageCode,
                            "Invite accepted.",
                            "Povabilo je sprejeto."
                        )
                    )
                }
            } catch (throwable: Exception) {
                _uiState.update { it.copy(isLoadingShoppingLists = false, shoppingListError = throwable.message ?: trlf(it.settings.appLanguageCode, "Failed to accept invite.")) }
            }
        }
    }

    /**
     * Rejects an incoming invite and reloads pending invites.
     */
    fun declinePendingShoppingListInvite(inviteId: String) {
        val normalizedInviteId = inviteId.trim()
        if (normalizedInviteId.isBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingShoppingLists = true, shoppingListError = null) }
            try {
                val startState = uiState.value
                requireGoogleLinkedProfile(startState) ?: return@launch
                repository.declineShoppingListInvite(
                    baseUrl = startState.settings.baseUrl,
                    apiKey = startState.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    inviteId = normalizedInviteId,
                )
                // The settings come from the snapshot taken before the call, and the fallback is
                // the latest invite list.
                val pendingInvites = loadPendingShoppingListInvitesSafely(
                    state = startState,
                    fallback = _uiState.value.incomingPendingInvites,
                )
                _uiState.update { current ->
                    current.copy(
                        incomingPendingInvites = pendingInvites,
                        isLoadingShoppingLists = false,
                        shoppingListError = null,
                        shoppingListNotice = trl(current.settings.appLanguageCode, "Invite rejected.", "Povabilo je zavrnjeno."),
                    )
                }
            } catch (exception: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        shoppingListError = exception.message ?: trlf(it.settings.appLanguageCode, "Failed to reject invite."),
                    )
                }
            }
        }
    }

    /**
     * Adds the pending quantity to the existing item instead of creating a second one. The item is
     * fetched fresh, so the merge starts from the server's current quantity.
     */
    fun confirmPendingDuplicateListAction() {
        val duplicateAction = uiState.value.pendingDuplicateListAction ?: return
        viewModelScope.launch {
            // Both loading flags are set because applying the result reloads the overview and the
            // detail.
            _uiState.update { it.copy(isLoadingShoppingLists = true, shoppingListError = null, isLoadingShoppingListDetail = true) }
            try {
                val startState = uiState.value
                requireGoogleLinkedProfile(startState) ?: return@launch
                val currentDetail = repository.getShoppingListDetail(
                    baseUrl = startState.settings.baseUrl,
                    apiKey = startState.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = duplicateAction.listId,
                )
                // If the item is gone from the fetched list, the error is caught below, shown as
                // shoppingListError, and the pending action is cleared.
                val existingItem = currentDetail.items.firstOrNull { it.itemId == duplicateAction.existingItemId }
                    ?: error(trlf(startState.settings.appLanguageCode, "Could not find the existing list item."))
                // Example: existing quantity 2.0 and quantityToAdd 1.5 give 3.5. An item without a
                // quantity counts as 0.0 and so becomes 1.5.
                val mergedQuantity = (existingItem.quantity ?: 0.0) + duplicateAction.quantityToAdd
                // Everything except quantity and unit is copied from the existing item.
                val updatedRequest = ShoppingListItemUpsertRequest(
                    name = existingItem.name,
                    quantity = mergedQuantity,
                    // Keep the existing item's unit unless it is blank.
                    unit = existingItem.unit?.trim()?.ifBlank { null } ?: duplicateAction.unit,
                    store = existingItem.store,
                    price = existingItem.price,
                    currency = existingItem.currency,
                    note = existingItem.note,
                    offerUrl = existingItem.offerUrl,
                )
                val updatedDetail = repository.updateShoppingListItem(
                    baseUrl = startState.settings.baseUrl,
                    apiKey = startState.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = duplicateAction.listId,
                    itemId = duplicateAction.existingItemId,
                    request = updatedRequest,
                )
                // Clears both loading flags and replaces the open detail with the merged list.
                applyShoppingListDetail(updatedDetail)
                // The pending action is cleared here after success, or by the catch below.
                _uiState.update { it.copy(shoppingListNotice = trl(it.settings.appLanguageCode, "Item count increased.", "Količina izdelka je povečana."), pendingDuplicateListAction = null) }
            } catch (exception: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        shoppingListError = exception.message ?: trlf(it.settings.appLanguageCode, "Failed to increase item count."),
                        pendingDuplicateListAction = null,
                        isLoadingShoppingListDetail = false,
                    )
                }
            }
        }
    }

    fun dismissPendingDuplicateListAction() {
        // The duplicate item is then neither merged nor added.
        _uiState.update { it.copy(pendingDuplicateListAction = null) }
    }

    /**
     * Makes sure a profile exists, creating one if needed, and loads the sign-in providers. A
     * failure leaves the providers list as it was and shows authError.
     */
    fun refreshAuthProviders() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingAuthProviders = true, authError = null) }
            try {
                val state = uiState.value
                // May create a profile on the server when state has none. ensureShoppingProfile
                // also writes it to state.
                val hydratedProfile = ensureShoppingProfile(state)
                val providers = repository.getAuthProviders(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                )
                // The profile is written again here together with the providers.
                _uiState.update {
                    it.copy(
                        shoppingProfile = hydratedProfile,
                        authProviders = providers,
                        isLoadingAuthProviders = false,
                        authError = null,
                    )
                }
            } catch (exc: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingAuthProviders = false,
                        authError = exc.message ?: trlf(it.settings.appLanguageCode, "Failed to load sign-in providers."),
                    )
                }
            }
        }
    }

    /**
     * Signs out of lists locally. It unregisters the push token under the old session, rotates the
     * session id and clears all profile and list state, then loads providers for the new session.
     */
    fun resetShoppingIdentity(notice: String = "Signed out from lists.") {
        // The old id and state are captured before the rotation, so the unregister call goes out
        // with the old session id and settings.
        val oldSessionId = sessionId
        val oldState = uiState.value
        unregisterCurrentPushToken(oldState, oldSessionId)
        // Every repository call from here on sends the new id.
        sessionId = prefs.rotateSessionId()
        // A queued invite is dropped along with the identity.
        pendingInviteToken = null
        // Search results, settings, enrichment suggestions, pending notifications and a pending
        // duplicate action are not cleared here.
        _uiState.update {
            it.copy(
                shoppingProfile = null,
                shoppingLists = emptyList(),
                sharedWithByListId = emptyMap(),
                estimatedCostByListId = emptyMap(),
                activePriceAlerts = emptyList(),
                isLoadingShoppingLists = false,
                shoppingListItemSuggestions = emptyList(),
                shoppingListError = null,
                shoppingListNotice = notice,
                selectedShoppingList = null,
                isLoadingShoppingListDetail = false,
                incomingPendingInvites = emptyList(),
                favoriteShoppingItemNames = emptySet(),
                favoriteShoppingItems = emptyList(),
                latestInvite = null,
                latestEmailInvite = null,
                authProviders = emptyList(),
                isLoadingAuthProviders = false,
                authError = null,
            )
        }
        // Runs with shoppingProfile null, so ensureShoppingProfile creates a profile for the new
        // session.
        refreshAuthProviders()
    }

    /**
     * Marks or unmarks a name as a favorite. The server returns the full favorites list, which
     * replaces both favorite fields in state.
     */
    fun setFavoriteShoppingItem(name: String, normalizedName: String? = null, favorite: Boolean) {
        val cleanName = name.trim()
        // A blank name does nothing and shows no error.
        if (cleanName.isBlank()) return

        viewModelScope.launch {
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                // A blank normalizedName is sent as null.
                val favoriteItems = repository.updateShoppingListItemFavorite(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    name = cleanName,
                    normalizedName = normalizedName?.trim()?.takeIf { it.isNotBlank() },
                    favorite = favorite,
                )
                // The name set is rebuilt from the returned list the same way as on list refresh.
                _uiState.update {
                    it.copy(
                        shoppingListNotice = if (favorite) {
                            trl(it.settings.appLanguageCode, "Added to favorites.", "Dodano med priljubljene.")
                        } else {
                            trl(it.settings.appLanguageCode, "Removed from favorites.", "Odstranjeno iz priljubljenih.")
                        },
                        favoriteShoppingItems = favoriteItems,
                        favoriteShoppingItemNames = favoriteItems
                            .map { item -> item.normalizedName.trim().lowercase(Locale.US) }
                            .toSet(),
                    )
                }
            } catch (exc: Exception) {
                _uiState.update {
                    it.copy(
                        shoppingListError = exc.message ?: trl(
                            it.settings.appLanguageCode,
                            "Failed to update favorite item.",
                            "Posodobitev priljubljenega izdelka ni uspela.",
                        ),
                    )
                }
            }
        }
    }

    fun upsertShoppingListItemPriceAlert(
        itemId: String,
        targetPrice: String,
        currency: String,
    ) {
        // Checks run in order (list, then price, then item), and each failure sets error
        // and returns before a coroutine starts.
        val selectedList = uiState.value.selectedShoppingList ?: run {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "Open a list first.")) }
            return
        }
        // A comma works as the decimal separator. Zero, negative or unparsable prices are
        // rejected. Example: "1,99" gives 1.99, and "0" is rejected.
        val parsedPrice = targetPrice.trim().replace(',', '.').toDoubleOrNull()
        if (parsedPrice == null || parsedPrice <= 0.0) {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "Enter a valid alert price.")) }
            return
        }
        val item = selectedList.items.firstOrNull { it.itemId == itemId } ?: run {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "List item not found.")) }
            return
        }

        viewModelScope.launch {
            // Sets the detail loading flag. The apply below or the catch clears it.
            _uiState.update { it.copy(isLoadingShoppingListDetail = true, error = null) }
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                // Consent and enabled flags are sent as true on every call, and a blank currency
                // becomes "EUR".
                val detail = repository.upsertShoppingListItemPriceAlert(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedList.listId,
                    itemId = itemId,
                    request = ShoppingListItemPriceAlertUpsertRequest(
                        targetPrice = parsedPrice,
                        targetCurrency = currency.trim().ifBlank { "EUR" },
                        consentAccepted = true,
                        alertEnabled = true,
                    ),
                )
                // Applying the returned detail also reloads the overview and the active price
                // alerts.
                applyShoppingListDetail(detail)
                _uiState.update {
                    // The notice names the item found before launching.
                    it.copy(shoppingListNotice = trlf(it.settings.appLanguageCode, "Price alert saved for %s.", item.name))
                }
            } catch (e: Exception) {
                // The server's message wins over the localized fallback. This branch always clears
                // isLoadingShoppingListDetail.
                _uiState.update {
                    it.copy(
                        isLoadingShoppingListDetail = false,
                        error = e.message ?: trlf(it.settings.appLanguageCode, "Failed to save price alert."),
                    )
                }
            }
        }
    }

    fun deleteShoppingListItemPriceAlert(itemId: String) {
        // Unlike upsert, a missing list or item returns silently with no error.
        val selectedList = uiState.value.selectedShoppingList ?: return
        val item = selectedList.items.firstOrNull { it.itemId == itemId } ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingShoppingListDetail = true, error = null) }
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                // The server returns the list detail without the alert, and it is applied like any
                // other list change.
                val detail = repository.deleteShoppingListItemPriceAlert(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedList.listId,
                    itemId = itemId,
                )
                applyShoppingListDetail(detail)
                _uiState.update {
                    // The notice names the item found before launching.
                    it.copy(shoppingListNotice = trlf(it.settings.appLanguageCode, "Price alert removed for %s.", item.name))
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingListDetail = false,
                        error = e.message ?: trlf(it.settings.appLanguageCode, "Failed to remove price alert."),
                    )
                }
            }
        }
    }

    /**
     * Creates an alert for a search offer rather than a list item, then reloads all alerts. The
     * offer title doubles as the query text, and both email and push are enabled.
     */
    fun upsertPriceAlertForOffer(offer: OfferResult, targetPrice: String, currency: String) {
        // Same price parsing and rejection as the list-item alert.
        val parsedTargetPrice = targetPrice.trim().replace(',', '.').toDoubleOrNull()
        if (parsedTargetPrice == null || parsedTargetPrice <= 0.0) {
            _uiState.update {
                val lang = it.settings.appLanguageCode
                it.copy(
                    error = trlf(lang, "Enter a valid alert price.")
                )
            }
            return
        }

        viewModelScope.launch {
            // Uses isLoadingPriceAlerts instead of the list loading flags.
            _uiState.update { it.copy(isLoadingPriceAlerts = true, error = null) }
            try {
                val currentState = uiState.value
                requireGoogleLinkedProfile(currentState) ?: return@launch
                // Sends the offer's plain url, not the affiliate link, together with its current
                // price and currency.
                repository.upsertPriceAlert(
                    baseUrl = currentState.settings.baseUrl,
                    apiKey = currentState.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    request = PriceAlertUpsertRequest(
                        offerTitle = offer.title,
                        offerUrl = offer.url,
                        sourceId = offer.source,
                        queryText = offer.title,
                        targetPrice = parsedTargetPrice,
                        currency = currency.trim().ifBlank { "EUR" },
                        currentPrice = offer.price,
                        currentCurrency = offer.currency,
                        emailEnabled = true,
                        pushEnabled = true,
                    )
                )
                // The non-fallback loader: a failed reload goes to the catch below.
                val loadedAlerts = loadPriceAlerts(currentState)
                _uiState.update {
                    it.copy(
                        activePriceAlerts = loadedAlerts,
                        isLoadingPriceAlerts = false,
                        shoppingListNotice = trlf(it.settings.appLanguageCode, "Price alert saved for %s.", offer.title),
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    val lang = it.settings.appLanguageCode
                    it.copy(
                        isLoadingPriceAlerts = false,
                        error = error.message ?: trlf(lang, "Failed to save price alert.")
                    )
                }
            }
        }
    }

    /**
     * Deletes one alert by id and reloads the alert list. A blank id does nothing.
     */
    fun deletePriceAlert(alertId: String) {
        val normalizedAlertId = alertId.trim()
        if (normalizedAlertId.isBlank()) return

        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingPriceAlerts = true, error = null) }
            try {
                val currentState = uiState.value
                requireGoogleLinkedProfile(currentState) ?: return@launch
                repository.deletePriceAlert(
                    baseUrl = currentState.settings.baseUrl,
                    apiKey = currentState.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    alertId = normalizedAlertId,
                )
                // Same reload as after an upsert. A failure goes to the catch.
                val loadedAlerts = loadPriceAlerts(currentState)
                _uiState.update {
                    it.copy(
                        activePriceAlerts = loadedAlerts,
                        isLoadingPriceAlerts = false,
                        shoppingListNotice = trlf(it.settings.appLanguageCode, "Price alert removed."),
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    val lang = it.settings.appLanguageCode
                    it.copy(
                        isLoadingPriceAlerts = false,
                        error = error.message ?: trlf(lang, "Failed to remove price alert.")
                    )
                }
            }
        }
    }

    fun refreshAppNotifications(limit: Int = 20) {
        // This does not touch isLoadingPriceAlerts or error, so a refresh never blocks or alters the
        // screen.
        viewModelScope.launch {
            try {
                val currentState = uiState.value
                // With notifications off, the pending list is emptied and nothing is fetched.
                if (!currentState.settings.appNotificationsEnabled) {
                    _uiState.update { it.copy(pendingAppNotifications = emptyList()) }
                    return@launch
                }
                // May create a profile. No Google link is required for notifications.
                val profile = ensureShoppingProfile(currentState)
                // Example: limit 100 asks for 50 notifications, and limit 0 asks for 1.
                val loadedNotifications = repository.getAppNotifications(
                    baseUrl = currentState.settings.baseUrl,
                    apiKey = currentState.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    limit = limit.coerceIn(1, 50),
                )
                // The fetched list is merged with the pending one through
                // mergePendingAppNotifications instead of replacing it.
                _uiState.update {
                    it.copy(
                        shoppingProfile = profile,
                        pendingAppNotifications = mergePendingAppNotifications(
                            current = it.pendingAppNotifications,
                            fetched = loadedNotifications,
                        ),
                    )
                }
            } catch (error: Exception) {
                // Refresh failures are ignored.
            }
        }
    }

    /**
     * Tells the server a notification was delivered and removes it from the pending list.
     */
    fun markAppNotificationDelivered(notificationId: String) {
        // A blank id returns from the whole function through the ifBlank lambda, before any
        // coroutine starts.
        val normalizedNotificationId = notificationId.trim().ifBlank { return }
        viewModelScope.launch {
            // A failed call leaves the notification pending.
            try {
                val state = uiState.value
                // Only a successful call reaches the removal below.
                repository.markAppNotificationDelivered(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    notificationId = normalizedNotificationId,
                )

                _uiState.update {
                    it.copy(
                        pendingAppNotifications = removePendingAppNotification(
                            notifications = it.pendingAppNotifications,
                            notificationId = normalizedNotificationId,
                        ),
                    )
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Same flow as markAppNotificationDelivered, but with the read endpoint.
     */
    fun markAppNotificationRead(notificationId: String) {
        val normalizedNotificationId = notificationId.trim().ifBlank { return }
        viewModelScope.launch {
            // A failed call leaves the notification pending.
            try {
                val state = uiState.value
                // Only a successful call reaches the removal below.
                repository.markAppNotificationRead(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    notificationId = normalizedNotificationId,
                )

                _uiState.update {
                    it.copy(
                        pendingAppNotifications = removePendingAppNotification(
                            notifications = it.pendingAppNotifications,
                            notificationId = normalizedNotificationId,
                        ),
                    )
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Applies one candidate of an item's match suggestion to the list item and can replace the
     * item's name. On success it drops that suggestion.
     */
    fun applyShoppingItemEnrichment(
        itemId: String,
        candidateIndex: Int = 0,
        replaceName: Boolean = true,
    ) {
        val normalizedItemId = itemId.trim()
        if (normalizedItemId.isBlank()) {
            return
        }

        viewModelScope.launch {
            // State is read once. Every lookup below, and the settings for the update, come from
            // this snapshot.
            val state = uiState.value
            val suggestion = state.shoppingItemEnrichmentSuggestions.firstOrNull { it.itemId == normalizedItemId }
                ?: return@launch
            // An index out of range does nothing. Example: candidateIndex 3 with two candidates
            // returns without any change.
            val candidate = suggestion.candidates.getOrNull(candidateIndex) ?: return@launch
            // Without an open list there is nothing to update.
            val selectedList = state.selectedShoppingList ?: return@launch
            val remoteItem = selectedList.items.firstOrNull { it.itemId == normalizedItemId }
            // If the item is gone from the open list, its suggestion and any running enrichment
            // are dropped instead.
            if (remoteItem == null) {
                dismissShoppingItemEnrichment(normalizedItemId)
                return@launch
            }

            _uiState.update {
                it.copy(
                    isLoadingShoppingListDetail = true,
                    error = null,
                )
            }

            try {
                // Checked after the loading flag is set. Without a Google link,
                // requireGoogleLinkedProfile clears that flag again.
                requireGoogleLinkedProfile(state) ?: return@launch
                val detail = repository.updateShoppingListItem(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = selectedList.listId,
                    itemId = remoteItem.itemId,
                    request = enrichmentUpsertRequest(
                        item = remoteItem,
                        suggestion = candidate,
                        replaceName = replaceName,
                    ),
                )
                // applyShoppingListDetail keeps suggestions for items still in the list, so the
                // filter below removes this one explicitly.
                applyShoppingListDetail(detail)
                // The notice names the item as it was before the update, even when its name was
                // replaced.
                _uiState.update {
                    it.copy(
                        shoppingItemEnrichmentSuggestions = it.shoppingItemEnrichmentSuggestions.filterNot { entry -> entry.itemId == normalizedItemId },
                        shoppingListNotice = if (replaceName) {
                            trlf(it.settings.appLanguageCode, "Updated %s and replaced its name.", remoteItem.name)
                        } else {
                            trlf(it.settings.appLanguageCode, "Updated %s with a matched offer.", remoteItem.name)
                        },
                    )
                }
            } catch (throwable: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingListDetail = false,
                        error = throwable.message ?: trlf(it.settings.appLanguageCode, "Failed to apply matched offer."),
                    )
                }
            }
        }
    }

    /**
     * Cancels any running enrichment for the item and removes its suggestion and refreshing mark.
     */
    fun dismissShoppingItemEnrichment(itemId: String) {
        val normalizedItemId = itemId.trim()
        if (normalizedItemId.isBlank()) {
            return
        }

        // The job's own finally block would also clear the mark, but only once the cancellation
        // completes. Clearing it below shows the dismissal at once.
        shoppingItemEnrichmentJobs.remove(normalizedItemId)?.cancel()

        _uiState.update { state ->
            state.copy(
                shoppingItemEnrichmentSuggestions = state.shoppingItemEnrichmentSuggestions.filterNot {
                    it.itemId == normalizedItemId
                },
                refreshingShoppingItemIds = state.refreshingShoppingItemIds - normalizedItemId,
            )
        }
    }

    /**
     * Forces a new match search for one item of the open list, marking it as refreshing and
     * showing a notice first.
     */
    fun refreshShoppingItemEnrichment(itemId: String) {
        val currentState = uiState.value
        val selectedList = currentState.selectedShoppingList ?: return
        val normalizedItemId = itemId.trim()
        if (normalizedItemId.isBlank()) {
            return
        }

        // Only items of the open list qualify. Unknown ids do nothing.
        val item = selectedList.items.firstOrNull { it.itemId == normalizedItemId } ?: return

        _uiState.update { state ->
            state.copy(
                refreshingShoppingItemIds = state.refreshingShoppingItemIds + normalizedItemId,
                shoppingListNotice = trlf(state.settings.appLanguageCode, "Refreshing matches for %s.", item.name),
            )
        }

        // Forced, so low-confidence matches are shown and a "no matches" notice appears when
        // nothing is found.
        maybeEnrichShoppingListItem(item, forceRefresh = true)
    }

    /**
     * Runs matching again for every item of the open list, one after another, then reports how
     * many items were refreshed.
     */
    fun refreshShoppingItemEnrichmentsForSelectedList() {
        val selectedList = uiState.value.selectedShoppingList ?: return
        // Items run in normalizedName order.
        val itemsToRefresh = selectedList.items.sortedBy {
            it.normalizedName
        }
        if (itemsToRefresh.isEmpty()) {
            _uiState.update {
                it.copy(shoppingListNotice = trlf(it.settings.appLanguageCode, "No items to refresh."))
            }
            return
        }
        // The notice and the flag are set before the coroutine starts, so the screen shows the
        // refresh at once.
        _uiState.update {
            it.copy(
                isRefreshingShoppingListMatches = true,
                shoppingListNotice = trlf(
                    it.settings.appLanguageCode,
                    if (itemsToRefresh.size == 1) "Refreshing matches for %d item." else "Refreshing matches for %d items.",
                    itemsToRefresh.size
                )
            )
        }
        // Each join waits for one item's job. A job cancelled by another refresh of the same item
        // makes join return normally, so the loop moves on.
        viewModelScope.launch {
            try {
                // Each item is refreshed in turn through the same enrichment as
                // refreshShoppingItemEnrichment. Items with at least one match then hold a
                // suggestion in shoppingItemEnrichmentSuggestions, and items that no longer match
                // lose theirs.
                itemsToRefresh.forEach { item ->
                    maybeEnrichShoppingListItem(item, forceRefresh = true)?.join()
                }

                // The count is the number of items tried, not the number that found matches.
                _uiState.update { state ->
                    state.copy(
                        isRefreshingShoppingListMatches = false,
                        shoppingListNotice = trlf(
                            state.settings.appLanguageCode,
                            if (itemsToRefresh.size == 1) "Matches refreshed for %d item." else "Matches refreshed for %d items.",
                            itemsToRefresh.size
                        )
                    )
                }
            } catch (error: Throwable) {
                // The failure notice adds the error's readable text after the localized prefix.
                _uiState.update { state ->
                    state.copy(
                        isRefreshingShoppingListMatches = false,
                        shoppingListNotice = trl(
                            state.settings.appLanguageCode,
                            "Refresh failed:"
                        ) + " ${error.toReadableMessage()}"
                    )
                }
            }
        }
    }

    /**
     * Adds picked favorites to the open list. Where names match, it takes quantity, unit, store
     * and price from the latest item suggestions. It then refreshes suggestions and starts
     * matching for the new items.
     */
    fun addFavoriteItemsToShoppingList(items: List<ShoppingListFavoriteItem>) {
        val currentList = uiState.value.selectedShoppingList ?: run {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "Open a list first.")) }
            return
        }

        // Keep non-blank names, one entry per normalized name (falling back to the name itself)
        val normalizedItems = items
            .mapNotNull { item ->
                val cleanName = item.name.trim()
                // Names are trimmed, and favorites with blank names are dropped.
                if (cleanName.isBlank()) null else item.copy(name = cleanName)
            }
            .distinctBy { it.normalizedName.trim().lowercase(Locale.US).ifBlank { it.name.trim().lowercase(Locale.US) } }

        // Reached when the list is empty or every name was blank.
        if (normalizedItems.isEmpty()) {
            _uiState.update { it.copy(error = trlf(it.settings.appLanguageCode, "Pick at least one favorite item.")) }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingShoppingListDetail = true, error = null) }
            try {
                // Snapshot taken after isLoadingShoppingListDetail is set. Suggestions and settings come from it
                // for every add.
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                var latestDetail: ShoppingListDetail? = null
                val addedItemsForEnrichment = mutableListOf<ShoppingListItem>()
                // Each favorite gets its own add call. The suggestion lookup is rebuilt for each
                // favorite from the same snapshot.
                normalizedItems.forEach { favorite ->
                    val match = state.shoppingListItemSuggestions.associateBy { suggestion ->
                        suggestion.normalizedName.trim().lowercase(Locale.US).ifBlank { suggestion.name.trim().lowercase(Locale.US) }
                    }[favorite.normalizedName.trim().lowercase(Locale.US).ifBlank { favorite.name.trim().lowercase(Locale.US) }]

                    // Example: a suggestion with quantity 0.0 and unit " " gives quantity 1.0 and
                    // unit "pcs". Without a matching suggestion the item gets 1.0 "pcs", no store
                    // and no price.
                    latestDetail = repository.addShoppingListItem(
                        state.settings.baseUrl,
                        state.settings.apiKey,
                        sessionId,
                        appVersion,
                        currentList.listId,
                        ShoppingListItemUpsertRequest(
                            name = favorite.name,
                            quantity = match?.quantity?.takeIf { value -> value > 0.0 }
                                ?: 1.0,
                            unit = match?.unit?.trim()?.ifBlank { "pcs" } ?: "pcs",
                            store = match?.store?.trim()?.ifBlank { null },
                            price = match?.price,
                            currency = if (match?.price != null) match?.currency?.trim()?.ifBlank { "EUR" } ?: "EUR" else null,
                            note = null
                        )
                    )
                    // Items found in the returned detail are kept for matching after all the adds.
                    latestDetail?.let { detail -> findLatestShoppingListItem(detail, favorite.name) }
                        ?.let(addedItemsForEnrichment::add)
                }

                // Only the last returned detail is applied. If no call returned one, just clear
                // isLoadingShoppingListDetail.
                latestDetail?.let { detail ->
                    applyShoppingListDetail(detail)
                } ?: _uiState.update {
                    it.copy(isLoadingShoppingListDetail = false)
                }

                _uiState.update {
                    it.copy(
                        shoppingListNotice = trlf(
                            it.settings.appLanguageCode,
                            if (normalizedItems.size == 1) "Added %d favorite item." else "Added %d favorite items.",
                            normalizedItems.size
                        )
                    )
                }
                // An empty query reloads the default suggestions without the debounce wait.
                refreshShoppingListItemSuggestions("")
                // Not forced, so items that already have a store and a price are skipped, and each
                // item id starts at most once here.
                addedItemsForEnrichment.distinctBy { it.itemId }.forEach { item ->
                    maybeEnrichShoppingListItem(item)
                }
            } catch (error: Exception) {
                // Favorites added before the failure stay on the list, and the detail is not
                // reapplied.
                _uiState.update {
                    it.copy(
                        isLoadingShoppingListDetail = false,
                        error = error.message ?: trlf(it.settings.appLanguageCode, "Failed to add favorite items.")
                    )
                }
            }
        }
    }

    /**
     * Sends a provider token to the server to link a sign-in identity, stores the resulting
     * profile, then starts the follow-up loads.
     */
    fun exchangeAuthProviderToken(provider: AuthProvider, token: String) {
        val normalizedToken = token.trim()
        if (normalizedToken.isBlank()) {
            _uiState.update {
                it.copy(authError = trlf(it.settings.appLanguageCode, "Provider token is required."))
            }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingAuthProviders = true, authError = null) }
            try {
                val latest = _uiState.value
                // Sent with the current sessionId, so the identity is linked to this session's
                // profile.
                val response = repository.exchangeAuthProviderToken(
                    baseUrl = latest.settings.baseUrl,
                    apiKey = latest.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    request = AuthProviderExchangeRequest(
                        provider = provider.apiValue,
                        idToken = normalizedToken
                    )
                )
                _uiState.update {
                    // The profile is built from the response. linkedProviders comes from the
                    // linked identities, which requireGoogleLinkedProfile checks for Google.
                    it.copy(
                        shoppingProfile = ShoppingProfile(
                            profileId = response.profileId,
                            sessionId = response.sessionId,
                            displayName = response.displayName,
                            linkedProviders = response.linkedIdentities.map { value -> value.provider }
                        ),
                        isLoadingAuthProviders = false,
                        authError = null
                    )
                }
                // The invite join, the list refresh and the provider reload each launch their own
                // coroutine, so they run after this update instead of blocking it.
                consumePendingInviteToken()
                refreshShoppingLists()
                refreshAuthProviders()
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingAuthProviders = false,
                        authError = error.message
                            ?: trlf(it.settings.appLanguageCode, "Failed to link auth provider.")
                    )
                }
            }
        }
    }

    /**
     * Reports a click only while a search id is known. The request carries the shown rank and the
     * offer's data.
     */
    fun trackOfferClick(offer: OfferResult, rankPosition: Int?) {
        val state = _uiState.value
        val searchId = state.currentSearchId ?: return
        viewModelScope.launch {
            try {
                // Uses the snapshot taken before launching, and prefers the affiliate link as the
                // offer URL.
                repository.trackOfferClick(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    request = OfferClickRequest(
                        searchId = searchId,
                        source = offer.source,
                        offerUrl = offer.affiliateUrl ?: offer.url,
                        rankPosition = rankPosition,
                        price = offer.price,
                        currency = offer.currency,
                        title = offer.title
                    )
                )
            } catch (_: Exception) {
                // Click tracking failures are ignored.
            }
        }
    }

    /**
     * Polls the search and copies each response into state until the status is terminal or 120
     * seconds pass.
     */
    private suspend fun pollSearchUntilDone(searchId: String) {
        // The deadline is checked before each call, so a slow last call can finish after the 120
        // seconds.
        val deadline = System.currentTimeMillis() + 120_000L
        val startedAt = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            val pollState = _uiState.value
            val progress = repository.getSearch(
                baseUrl = pollState.settings.baseUrl,
                apiKey = pollState.settings.apiKey,
                sessionId = sessionId,
                appVersion = appVersion,
                searchId = searchId
            )
            // Each poll replaces offers and warnings wholesale, rather than appending to them.
            _uiState.update {
                it.copy(
                    currentStatus = progress.status,
                    progressCompletedSources = progress.progressCompletedSources,
                    progressTotalSources = progress.progressTotalSources,
                    offers = progress.offers,
                    warnings = progress.warnings,
                    debugPrompts = progress.debugPrompts
                )
            }
            // Only these three statuses stop polling. Any other, such as "running" or "queued",
            // keeps the loop going.
            if (progress.status == "completed" || progress.status == "failed" || progress.status == "cancelled") {
                _uiState.update { it.copy(isSearching = false) }
                return
            }
            // Poll less often the longer the search has been running.
            val elapsed = System.currentTimeMillis() - startedAt
            // Example: at 10 s elapsed the next poll waits 1 s, at 30 s it waits 2 s, and at 60 s
            // it waits 3 s.
            val delayMs = when {
                elapsed < 15_000L -> 1_000L
                elapsed < 45_000L -> 2_000L
                else -> 3_000L
            }
            delay(delayMs)
        }
        // Reached only when the deadline passes without a terminal status. Offers received so far
        // stay in state.
        _uiState.update {
            it.copy(
                isSearching = false,
                currentStatus = "timeout",
                error = "Search polling timed out."
            )
        }
    }

    /**
     * Returns the first problem as a message, or null when the form can be searched. The store
     * selection is checked before the query.
     */
    private fun validate(form: SearchFormState): String? {
        if (form.selectedSourceIds.isEmpty()) {
            return "Select at least one store."
        }
        return when (form.queryType) {
            QueryType.TEXT -> if (form.textQuery.isBlank()) "Enter a text query." else null
            // Only blank counts as missing, because updateBarcode has already removed non-digits.
            QueryType.BARCODE -> if (form.barcodeValue.isBlank()) "Provide a barcode value." else null
            QueryType.IMAGE -> if (form.imageBase64.isNullOrBlank()) "Capture a product photo first." else null
        }
    }

    /**
     * Prefers a pending token over the registered one. With no token it only clears the stored
     * push state. Otherwise the server call runs in the background and the stored state is cleared
     * afterward, whatever the result.
     */
    private fun unregisterCurrentPushToken(
        state: SearchUiState,
        unregisterSessionId: String = sessionId
    ) {
        val pendingToken = prefs.loadPendingPushToken()
        val tokenToUnregister = pendingToken ?: prefs.loadRegisteredPushToken()
        // Nothing to unregister, so only the stored state is cleared.
        if (tokenToUnregister.isNullOrBlank()) {
            prefs.clearRegisteredPushState()
            return
        }
        // The session id is a parameter so resetShoppingIdentity can pass the id from before the
        // rotation.
        viewModelScope.launch {
            try {
                repository.unregisterPushToken(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = unregisterSessionId,
                    appVersion = appVersion,
                    token = tokenToUnregister
                )
            } catch (_: Exception) {
                // Failures are ignored; the stored push state is cleared either way.
            } finally {
                prefs.clearRegisteredPushState()
            }
        }
    }

    /**
     * Builds the API request from the form. Exact matching applies only to barcode searches, and
     * there it turns alternatives off.
     */
    private fun buildRequest(form: SearchFormState): SearchRequest {
        // The ship-to country needs the catalog from the current state, not only the form.
        val state = _uiState.value
        val input = when (form.queryType) {
            QueryType.TEXT -> SearchInput(type = QueryType.TEXT.apiValue, text = form.textQuery.trim())
            QueryType.BARCODE -> SearchInput(type = QueryType.BARCODE.apiValue, barcode = form.barcodeValue.trim())
            QueryType.IMAGE -> SearchInput(type = QueryType.IMAGE.apiValue, text = null, imageBase64 = form.imageBase64)
        }
        // Example: a TEXT query with exactOnly true sends exactOnly false and allowAlternatives
        // true.
        val barcodeExactOnly = form.queryType == QueryType.BARCODE && form.exactOnly
        // Store ids are sorted, so the request does not depend on the order of selection.
        return SearchRequest(
            query = input,
            options = SearchOptions(
                exactOnly = barcodeExactOnly,
                allowAlternatives = !barcodeExactOnly,
                condition = form.condition.apiValue,
                shipToCountry = state.resolveShipToCountry(form.selectedSourceIds.sorted()),
                sortBy = form.sortBy.apiValue,
                maxResultsPerSource = form.maxResults,
                sourceIds = form.selectedSourceIds.sorted()
            )
        )
    }

    /**
     * Joins the list behind the queued invite token, with at most one join running at a time.
     */
    private fun consumePendingInviteToken() {
        val inviteToken = pendingInviteToken ?: return
        // A join that is still running will handle the token, so this call returns.
        if (pendingInviteJoinJob?.isActive == true) return
        pendingInviteJoinJob = viewModelScope.launch {
            _uiState.update { it.copy(error = null, isLoadingShoppingLists = true) }
            try {
                val state = uiState.value
                // Without a Google link the token stays queued for a later call.
                val profile = requireGoogleLinkedProfile(state) ?: return@launch
                val list = repository.joinShoppingList(
                    state.settings.baseUrl,
                    state.settings.apiKey,
                    sessionId,
                    appVersion,
                    shareToken = inviteToken
                )
                // The overview, labels, favorites and invites are reloaded after the join so the
                // new list shows everywhere.
                val lists = loadShoppingLists(state)
                val (loadedSharedWithByListId, loadedEstimatedCostByListId) = loadListOverviewMetadataSafely(
                    state,
                    lists,
                    profile.profileId,
                    _uiState.value.sharedWithByListId,
                    _uiState.value.estimatedCostByListId
                )
                val loadedFavorites = loadFavoriteShoppingItemsSafely(state, _uiState.value.favoriteShoppingItems)
                val loadedPendingInvites = loadPendingShoppingListInvitesSafely(state, _uiState.value.incomingPendingInvites)
                // Cleared only after the join and reloads succeed, so a failed join can be tried
                // again.
                pendingInviteToken = null
                _uiState.update {
                    it.copy(
                        shoppingProfile = profile,
                        shoppingLists = lists,
                        sharedWithByListId = loadedSharedWithByListId,
                        estimatedCostByListId = loadedEstimatedCostByListId,
                        incomingPendingInvites = loadedPendingInvites,
                        isLoadingShoppingLists = false,
                        error = null,
                        shoppingListNotice = trlf(it.settings.appLanguageCode, "Joined shared list."),
                        selectedShoppingList = list,
                        favoriteShoppingItemNames = loadedFavorites.mapTo(LinkedHashSet()) { favorite ->
                            favorite.normalizedName.trim().lowercase(Locale.US)
                        },
                        favoriteShoppingItems = loadedFavorites
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        error = e.message ?: trlf(it.settings.appLanguageCode, "Failed to join shared list.")
                    )
                }
            } finally {
                // Runs on every exit, so the next call can start a new join.
                pendingInviteJoinJob = null
            }
        }
    }

    /**
     * Returns the profile held in the given state, or creates one on the server and stores it. The
     * check uses the state passed in, not the latest one.
     */
    private suspend fun ensureShoppingProfile(state: SearchUiState): ShoppingProfile {
        val shoppingProfile = state.shoppingProfile
        if (shoppingProfile != null) {
            return shoppingProfile
        }
        val profile = repository.bootstrapProfile(
            state.settings.baseUrl, state.settings.apiKey, sessionId, appVersion
        )
        _uiState.update { it.copy(shoppingProfile = profile) }
        return profile
    }

    /**
     * Provider names are compared with Google's apiValue, ignoring case.
     */
    private fun hasGoogleLinkedProvider(profile: ShoppingProfile): Boolean {
        return profile.linkedProviders.any {
            it.equals(AuthProvider.GOOGLE.apiValue, ignoreCase = true)
        }
    }

    // Lists need a Google-linked profile; otherwise list state is cleared and null is returned.
    internal suspend fun requireGoogleLinkedProfile(state: SearchUiState): ShoppingProfile? {
        val profile = ensureShoppingProfile(state)
        if (hasGoogleLinkedProvider(profile)) {
            return profile
        }
        // Clears list data, the open detail and the favorites, and ends both loading flags, so
        // callers that return on null leave no spinner running.
        _uiState.update {
            it.copy(
                shoppingProfile = profile,
                shoppingLists = emptyList(),
                sharedWithByListId = emptyMap(),
                estimatedCostByListId = emptyMap(),
                isLoadingShoppingLists = false,
                error = listsLoginRequiredMessage,
                selectedShoppingList = null,
                isLoadingShoppingListDetail = false,
                favoriteShoppingItemNames = emptySet(),
                favoriteShoppingItems = emptyList()
            )
        }
        return null
    }

    // Archived lists are left out of the overview.
    private suspend fun loadShoppingLists(state: SearchUiState): List<ShoppingListSummary> {
        // Throws on failure. Callers treat the list load as the part of a refresh that must
        // succeed.
        return repository.getShoppingLists(state.settings.baseUrl, state.settings.apiKey, sessionId, appVersion)
            .filterNot { it.archived }
    }

    private suspend fun loadPriceAlerts(state: SearchUiState): List<ShoppingPriceAlertSummary> {
        // No fallback: a failure goes to the caller.
        return repository.getPriceAlerts(state.settings.baseUrl, state.settings.apiKey, sessionId, appVersion)
    }

    private suspend fun loadPriceAlertsSafely(
        state: SearchUiState,
        fallback: List<ShoppingPriceAlertSummary>,
    ): List<ShoppingPriceAlertSummary> {
        // Any failure returns the fallback, which callers pass as the current state's value, so a
        // failed load leaves that field unchanged.
        return runCatching { loadPriceAlerts(state) }
            .getOrElse { fallback }
    }


    private suspend fun loadPendingShoppingListInvites(state: SearchUiState): List<IncomingShoppingListInvite> {
        return repository.getPendingShoppingListInvites(state.settings.baseUrl, state.settings.apiKey, sessionId, appVersion)
    }

    private suspend fun loadPendingShoppingListInvitesSafely(
        state: SearchUiState,
        fallback: List<IncomingShoppingListInvite>,
    ): List<IncomingShoppingListInvite> {
        // Same fallback rule as for price alerts.
        return runCatching { loadPendingShoppingListInvites(state) }
            .getOrElse { fallback }
    }



    private suspend fun loadFavoriteShoppingItemsSafely(
        state: SearchUiState,
        fallback: List<ShoppingListFavoriteItem>,
    ): List<ShoppingListFavoriteItem> {
        // Same fallback rule as for price alerts.
        return runCatching { loadFavoriteShoppingItems(state) }
            .getOrElse { fallback }
    }

    private suspend fun loadListOverviewMetadataSafely(
        state: SearchUiState,
        lists: List<ShoppingListSummary>,
        currentProfileId: String?,
        fallbackSharedWithByListId: Map<String, List<String>>,
        fallbackEstimatedCostByListId: Map<String, String>,
    ): Pair<Map<String, List<String>>, Map<String, String>> {
        // On failure both maps fall back together.
        return runCatching {
            loadListOverviewMetadata(state, lists, currentProfileId)
        }.getOrElse {
            fallbackSharedWithByListId to fallbackEstimatedCostByListId
        }
    }

    /**
     * Applies a list detail returned by a list action and reloads the overview around it. If
     * loadShoppingLists throws, the caller's catch handles it and none of this detail is applied.
     */
    private suspend fun applyShoppingListDetail(detail: ShoppingListDetail) {
        val snapshot = uiState.value
        val lists = loadShoppingLists(snapshot)
        val priceAlerts = loadPriceAlertsSafely(snapshot, _uiState.value.activePriceAlerts)

        // Passed to buildSharedWithLabels as the current profile when building labels.
        val profileId = snapshot.shoppingProfile?.profileId

        val (sharedWithByListId, estimatedCostByListId) = loadListOverviewMetadataSafely(
            snapshot,
            lists,
            profileId,
            _uiState.value.sharedWithByListId,
            _uiState.value.estimatedCostByListId,
        )

        // Suggestions and refreshing marks for items no longer in the detail are dropped in the
        // same update.
        _uiState.update { state ->
            state.copy(
                shoppingLists = lists,
                activePriceAlerts = priceAlerts,
                selectedShoppingList = detail,
                shoppingItemEnrichmentSuggestions = retainRelevantShoppingItemEnrichments(
                    existing = state.shoppingItemEnrichmentSuggestions,
                    detail = detail,
                ),
                refreshingShoppingItemIds = retainRelevantRefreshingShoppingItemIds(
                    existing = state.refreshingShoppingItemIds,
                    detail = detail,
                ),
                sharedWithByListId = sharedWithByListId,
                estimatedCostByListId = estimatedCostByListId,
                // The applied detail ends the list work that led here.
                isLoadingShoppingLists = false,
                isLoadingShoppingListDetail = false,
            )
        }
    }

    // Loads shopping list overview data, favorite items, shared-with and cost labels,
    // and refreshes the shopping item suggestions.
    private suspend fun loadListOverviewMetadata(
        state: SearchUiState,
        lists: List<ShoppingListSummary>,
        currentProfileId: String?
    ): Pair<Map<String, List<String>>, Map<String, String>> {
        // An empty overview needs no detail fetches.
        if (lists.isEmpty()) return Pair(emptyMap(), emptyMap())

        val sharedWith = linkedMapOf<String, List<String>>()
        val costs = linkedMapOf<String, String>()

        // Fetches each list's detail in turn. A list whose fetch fails is skipped, so it gets no
        // entry in either map, not even one kept from earlier state.
        for (list in lists) {
            val detail = runCatching {
                repository.getShoppingListDetail(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = list.listId
                )
            }.getOrNull() ?: continue

            // Both maps keep the order of the lists.
            sharedWith[list.listId] = detail.buildSharedWithLabels(currentProfileId)
            // Lists without a cost label get no entry in costs.
            detail.buildEstimatedCostLabel()?.let { estimated ->
                costs[list.listId] = estimated
            }
        }

        return Pair(sharedWith, costs)
    }

    private suspend fun loadFavoriteShoppingItems(
        state: SearchUiState
    ): List<ShoppingListFavoriteItem> {
        // Throws on failure. loadFavoriteShoppingItemsSafely supplies the fallback.
        return repository.getShoppingListItemFavorites(
            baseUrl = state.settings.baseUrl,
            apiKey = state.settings.apiKey,
            sessionId = sessionId,
            appVersion = appVersion
        )
    }

    /**
     * Labels of the members that remain after excluded members and the current profile are
     * filtered out. Members without a label are dropped, duplicates removed and member order kept.
     */
    private fun ShoppingListDetail.buildSharedWithLabels(currentProfileId: String?): List<String> {
        return members
            .asSequence()
            .filterNot { member -> member.isSharedWithDetailExcluded(this) }
            .filterNot { member -> member.isCurrentProfile(currentProfileId) }
            .mapNotNull { member -> member.toSharedWithLabel() }
            .distinct()
            .toList()
    }

    /**
     * Uses the same items-based cost label as the other list screens.
     */
    private fun ShoppingListDetail.buildEstimatedCostLabel(): String? {
        return buildItemsEstimatedCostLabel(items)
    }

    /**
     * Starts a new suggestion load and cancels the previous one. The new id is taken before the
     * old job is cancelled, so the cancelled job reports its finish under its own older id.
     */
    fun refreshShoppingListItemSuggestions(query: String = "") {
        val currentRequestId = shoppingItemSuggestionSearchTracker.beginRequest()
        shoppingItemSuggestionJob?.cancel()
        // Cap the query length sent to the suggestion search
        val normalizedQuery = query.trim().take(220)
        // The job is stored so the next refresh can cancel it.
        shoppingItemSuggestionJob = viewModelScope.launch {
            refreshShoppingListItemSuggestions(normalizedQuery, currentRequestId)
        }
    }

    // Starts a background job that looks for store offers for one shopping list item, ranks them,
    // and writes the results and refresh state back into the UI state.
    private fun maybeEnrichShoppingListItem(item: ShoppingListItem, forceRefresh: Boolean = false): Job? {
        // Without forceRefresh, an item that already has both a store and a price is left alone,
        // and no job is returned.
        if (!forceRefresh && !shouldEnrichShoppingListItem(item)) return null
        // Only the newest enrichment per item keeps running.
        shoppingItemEnrichmentJobs.remove(item.itemId)?.cancel()
        // The item is marked as refreshing before the job starts. The finally block below removes
        // the mark on every exit.
        _uiState.update {
            it.copy(refreshingShoppingItemIds = it.refreshingShoppingItemIds + item.itemId)
        }

        val job = viewModelScope.launch {
            try {
                val currentState = uiState.value
                val bundle = fetchShoppingItemEnrichmentOffers(currentState, item)
                // A run that is not forced and finds no offers changes nothing visible. A forced
                // run tells the user and drops the item's old suggestion.
                if (bundle.offers.isEmpty()) {
                    if (forceRefresh) {
                        _uiState.update {
                            it.copy(
                                shoppingListNotice = trlf(
                                    it.settings.appLanguageCode,
                                    "No matches found for %s.",
                                    item.name,
                                ),
                                shoppingItemEnrichmentSuggestions = it.shoppingItemEnrichmentSuggestions.filterNot { suggestion ->
                                    suggestion.itemId == item.itemId
                                },
                            )
                        }
                    }
                    return@launch
                }
                // Ranked by score, with the cheaper offer first on equal scores. Example: two
                // offers at 0.82 costing 3.0 and 2.5 put the 2.5 offer first.
                val ranked = bundle.offers.map { offer ->
                    RankedEnrichmentOffer(
                        offer = offer,
                        score = enrichmentOfferScore(item, offer, bundle.categoryQueries),
                    )
                }.sortedWith(
                    compareByDescending<RankedEnrichmentOffer> { it.score }.thenBy { it.offer.price },
                )
                // When no offer passes the usefulness test, a forced refresh still gets every
                // ranked offer.
                val reviewOffers = selectReviewEnrichmentOffers(
                    item = item,
                    rankedOffers = ranked,
                    categoryQueries = bundle.categoryQueries,
                    showLowConfidence = forceRefresh,
                )
                // Same outcome as finding no offers at all.
                if (reviewOffers.isEmpty()) {
                    if (forceRefresh) {
                        _uiState.update {
                            it.copy(
                                shoppingListNotice = trlf(
                                    it.settings.appLanguageCode,
                                    "No matches found for %s.",
                                    item.name,
                                ),
                                shoppingItemEnrichmentSuggestions = it.shoppingItemEnrichmentSuggestions.filterNot { suggestion ->
                                    suggestion.itemId == item.itemId
                                },
                            )
                        }
                    }
                    return@launch
                }
                // Candidates are sorted again by confidence, then price, then title.
                val candidates = reviewOffers.map { rankedOffer ->
                    ShoppingItemEnrichmentCandidate(
                        offerTitle = rankedOffer.offer.title,
                        offerUrl = rankedOffer.offer.affiliateUrl ?: rankedOffer.offer.url,
                        imageUrl = rankedOffer.offer.imageUrl,
                        suggestedStore = currentState.viewModelSourceDisplayName(rankedOffer.offer.source),
                        suggestedPrice = rankedOffer.offer.price,
                        suggestedCurrency = rankedOffer.offer.currency.ifBlank { "EUR" },
                        matchConfidence = rankedOffer.score,
                    )
                }.sortedWith(
                    compareByDescending<ShoppingItemEnrichmentCandidate> { it.matchConfidence }
                        .thenBy { it.suggestedPrice }
                        .thenBy { it.offerTitle },
                )
                // Sorts this item's suggestion among the others.
                val bestScore = reviewOffers.maxOf { it.score }
                // Read again from the current state, because the list may have changed during the
                // search. If no list is open or the item is gone, nothing is stored.
                val latestItem = uiState.value.selectedShoppingList
                    ?.items
                    ?.firstOrNull { it.itemId == item.itemId }
                    ?: return@launch
                // A run that is not forced stops here when the item gained a store and a price in
                // the meantime.
                if (!forceRefresh && !shouldEnrichShoppingListItem(latestItem)) return@launch
                val suggestion = ShoppingItemEnrichmentSuggestion(
                    itemId = latestItem.itemId,
                    itemName = latestItem.name,
                    candidates = candidates,
                    bestMatchConfidence = bestScore,
                )
                // Replaces any older suggestion for the item, and keeps suggestions ordered by
                // best confidence, then item name, then id.
                _uiState.update { state ->
                    state.copy(
                        shoppingListNotice = trl(
                            state.settings.appLanguageCode,
                            "Open matches for ${latestItem.name}.",
                            "Odpri ujemanja za ${latestItem.name}.",
                        ),
                        shoppingItemEnrichmentSuggestions = (
                            state.shoppingItemEnrichmentSuggestions.filterNot { it.itemId == latestItem.itemId } +
                                suggestion
                        ).sortedWith(
                            compareByDescending<ShoppingItemEnrichmentSuggestion> { it.bestMatchConfidence }
                                .thenBy { it.itemName }
                                .thenBy { it.itemId },
                        ),
                        refreshingShoppingItemIds = state.refreshingShoppingItemIds - latestItem.itemId,
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so the job ends as cancelled. The finally block still runs.
                throw error
            } catch (error: Exception) {
                // Other failures are only logged, with no message in the UI.
                Log.w("RaltaZo", "Shopping item enrichment failed for ${item.name}", error)
            } finally {
                shoppingItemEnrichmentJobs.remove(item.itemId)
                _uiState.update {
                    it.copy(refreshingShoppingItemIds = it.refreshingShoppingItemIds - item.itemId)
                }
            }
        }
        // Stored after launch. The returned Job lets refreshShoppingItemEnrichmentsForSelectedList
        // wait for it.
        shoppingItemEnrichmentJobs[item.itemId] = job
        return job
    }

    /**
     * Searches with the item name first, then with up to two category names inferred from that
     * response, and merges the offers without duplicates.
     */
    private suspend fun fetchShoppingItemEnrichmentOffers(
        state: SearchUiState,
        item: ShoppingListItem,
    ): EnrichmentSearchBundle {
        val primaryResponse = searchShoppingItemEnrichmentResponse(state, item, item.name)
        val primaryOffers = primaryResponse?.offers.orEmpty()
        val categoryQueries = primaryResponse?.let { response ->
            response.orEmptyCategoryQueries(item.name)
        }.orEmpty()
        // With no offers and no categories it ends early with an empty bundle. Category queries
        // alone still run even when the name search found no offers.
        if (primaryOffers.isEmpty() && categoryQueries.isEmpty()) {
            return EnrichmentSearchBundle(offers = emptyList(), categoryQueries = emptyList())
        }
        var mergedOffers = primaryOffers
        // Category searches run one after another, and each can add offers not seen before.
        for (categoryQuery in categoryQueries) {
            val response = searchShoppingItemEnrichmentResponse(state, item, categoryQuery)
            mergedOffers = mergeEnrichmentOffers(mergedOffers, response?.offers.orEmpty())
        }
        return EnrichmentSearchBundle(
            offers = mergedOffers,
            categoryQueries = categoryQueries,
        )
    }

    /**
     * Runs one text search for matching over the item's resolved stores and waits for it to
     * finish.
     */
    private suspend fun searchShoppingItemEnrichmentResponse(
        state: SearchUiState,
        item: ShoppingListItem,
        queryText: String,
    ): SearchResponse? {
        val requestedSourceIds = resolveEnrichmentSourceIds(state, item)
        // Fixed options: no alternatives, any condition, best-match sort and at most 8 results per
        // store.
        val request = SearchRequest(
            query = SearchInput(
                type = QueryType.TEXT.apiValue,
                text = queryText,
            ),
            options = SearchOptions(
                false,
                allowAlternatives = false,
                condition = ConditionMode.ANY.apiValue,
                shipToCountry = state.resolveShipToCountry(requestedSourceIds),
                sortBy = SortMode.BEST_MATCH.apiValue,
                maxResultsPerSource = 8,
                sourceIds = requestedSourceIds,
            ),
        )
        val createResponse = repository.createSearch(
            baseUrl = state.settings.baseUrl,
            apiKey = state.settings.apiKey,
            sessionId = sessionId,
            appVersion = appVersion,
            request = request,
        )

        // A response that is already terminal is used as it is, without polling.
        if (isTerminalSearchStatus(createResponse.status)) {
            return createResponse
        }

        // Returns the last polled response even if it never reached a terminal status.
        return pollSearchForEnrichment(
            state = state,
            searchId = createResponse.searchId,
        )
    }

    /**
     * The same terminal statuses that stop pollSearchUntilDone.
     */
    private fun isTerminalSearchStatus(status: String): Boolean =
        status == "completed" || status == "failed" || status == "cancelled"

    /**
     * Example: item "milk" with categories ["Milk", " Dairy ", "dairy", "Drinks"] gives ["Dairy",
     * "Drinks"]. The category equal to the item name after normalizing is dropped, duplicates are
     * merged, and at most two remain.
     */
    private fun SearchResponse.orEmptyCategoryQueries(itemName: String): List<String> {
        val inferredCategories = inferredCategories.orEmpty()
        return inferredCategories
            .map { it.name.trim() }
            .filter { it.isNotBlank() }
            .filterNot { normalizeEnrichmentQuery(it) == normalizeEnrichmentQuery(itemName) }
            .distinctBy { normalizeEnrichmentQuery(it) }
            .take(2)
    }

    private fun mergeEnrichmentOffers(
        primaryOffers: List<OfferResult>,
        additionalOffers: List<OfferResult>,
    ): List<OfferResult> {
        // Nothing to add, so the primary list is returned as it is.
        if (additionalOffers.isEmpty()) return primaryOffers
        val merged = primaryOffers.toMutableList()
        // Primary offers are all kept. Only additional offers are checked against this key set,
        // including against each other.
        val seen = primaryOffers.map { enrichmentOfferKey(it) }.toMutableSet()
        additionalOffers.forEach { offer ->
            val key = enrichmentOfferKey(offer)
            if (seen.add(key)) {
                merged += offer
            }
        }
        return merged
    }

    /**
     * Key made of the lowercased source and the trimmed affiliate link or URL. Example: sources
     * "StoreA" and "storea" with the same link give the same key.
     */
    private fun enrichmentOfferKey(offer: OfferResult): String =
        "${offer.source.trim().lowercase(Locale.US)}|${(offer.affiliateUrl ?: offer.url).trim()}"

    /**
     * Fills the item's missing fields from the candidate and keeps values that are already set.
     * Example: an item with price null takes the candidate's price and currency. An item with
     * price 2.0 keeps it, with its own currency or "EUR".
     */
    private fun enrichmentUpsertRequest(
        item: ShoppingListItem,
        suggestion: ShoppingItemEnrichmentCandidate,
        replaceName: Boolean,
    ): ShoppingListItemUpsertRequest =
        ShoppingListItemUpsertRequest(
            name = if (replaceName) suggestion.offerTitle.trim().ifBlank { item.name } else item.name,
            quantity = item.quantity,
            unit = item.unit?.takeIf { it.isNotBlank() } ?: "pcs",
            store = item.store?.takeIf { it.isNotBlank() }
                ?: suggestion.suggestedStore?.trim()?.takeIf { it.isNotBlank() },
            price = item.price ?: suggestion.suggestedPrice,
            currency = if (item.price != null) {
                item.currency?.trim()?.takeIf { it.isNotBlank() } ?: "EUR"
            } else {
                suggestion.suggestedCurrency?.trim()?.takeIf { it.isNotBlank() } ?: "EUR"
            },
            note = item.note,
            offerUrl = suggestion.offerUrl ?: item.offerUrl,
        )

    /**
     * Same polling pace as pollSearchUntilDone, but with a 60-second limit and no state updates.
     */
    private suspend fun pollSearchForEnrichment(
        state: SearchUiState,
        searchId: String,
    ): SearchResponse? {
        val startedAt = System.currentTimeMillis()
        val deadline = startedAt + 60_000L
        var lastResponse: SearchResponse? = null
        while (System.currentTimeMillis() < deadline) {
            val response = repository.getSearch(
                baseUrl = state.settings.baseUrl,
                apiKey = state.settings.apiKey,
                sessionId = sessionId,
                appVersion = appVersion,
                searchId = searchId,
            )
            lastResponse = response
            if (isTerminalSearchStatus(response.status)) {
                break
            }
            // Poll less often the longer the search has been running.
            val elapsed = System.currentTimeMillis() - startedAt
            // Steps through the same 1, 2 and 3 second intervals as the main search poll.
            val pollIntervalMs = when {
                elapsed < 15_000L -> 1_000L
                elapsed < 45_000L -> 2_000L
                else -> 3_000L
            }
            delay(pollIntervalMs)
        }
        // Null only when no poll ran before the deadline.
        return lastResponse
    }

    /**
     * Finds the item matching a name after the same normalization as enrichment queries. When
     * several match, it takes the one with the greatest updatedAt, or createdAt when updatedAt is
     * blank, compared as strings.
     */
    private fun findLatestShoppingListItem(
        detail: ShoppingListDetail,
        name: String,
    ): ShoppingListItem? {
        val normalizedName = normalizeShoppingListItemName(name)
        // A name with no letters or digits never matches.
        if (normalizedName.isBlank()) return null
        return detail.items
            .filter { item ->
                val candidate = item.normalizedName.ifBlank { item.name }
                normalizeShoppingListItemName(candidate) == normalizedName
            }
            .maxByOrNull { item -> item.updatedAt.ifBlank { item.createdAt } }
    }

    /**
     * Builds a pending merge for an existing item with the same name and unit, or returns null
     * when there is none.
     */
    private fun buildPendingDuplicateListAction(
        detail: ShoppingListDetail,
        listId: String,
        itemName: String,
        quantity: String,
        unit: String,
    ): PendingDuplicateListAction? {
        // No duplicate means no pending action, and the caller adds a new item.
        val duplicateItem = findDuplicateShoppingListItem(detail, itemName, unit) ?: return null
        // quantityToAdd becomes 1.0 for blank, unparsable or non-positive input.
        return PendingDuplicateListAction(
            listId = listId,
            existingItemId = duplicateItem.itemId,
            existingItemName = duplicateItem.name,
            quantityToAdd = parseShoppingItemQuantity(quantity),
            unit = normalizeShoppingListUnit(unit),
        )
    }

    /**
     * Same normalized name and same unit, with blank units counted as "pcs". Example: "Milk" in
     * "L" matches an existing "milk" with unit "l", but not "milk" in "pcs".
     */
    private fun findDuplicateShoppingListItem(
        detail: ShoppingListDetail,
        itemName: String,
        unit: String
    ): ShoppingListItem? {
        val normalizedName = normalizeShoppingListItemName(itemName)
        if (normalizedName.isBlank()) return null
        val normalizedUnit = normalizeShoppingListUnit(unit)
        return detail.items
            .filter { item ->
                normalizeShoppingListItemName(item.normalizedName.ifBlank { item.name }) == normalizedName &&
                    normalizeShoppingListUnit(item.unit) == normalizedUnit
            }
            .maxByOrNull { it.updatedAt.ifBlank { it.createdAt } }
    }

    private fun normalizeShoppingListItemName(value: String): String = normalizeEnrichmentQueryText(value)

    private fun normalizeShoppingListUnit(value: String?): String {
        // Null or blank becomes "pcs", and other units are trimmed and lowercased.
        return value?.trim()?.lowercase(Locale.US).orEmpty().ifBlank { "pcs" }
    }

    /**
     * Example: "2,5" gives 2.5, while "-1" and "abc" give 1.0.
     */
    private fun parseShoppingItemQuantity(value: String): Double {
        return value.trim()
            .ifBlank { null }
            ?.replace(',', '.')
            ?.toDoubleOrNull()
            ?.takeIf { it > 0.0 }
            ?: 1.0
    }

    /**
     * An item needs matching while it lacks a store or a price.
     */
    private fun shouldEnrichShoppingListItem(item: ShoppingListItem): Boolean {
        return item.store.isNullOrBlank() || item.price == null
    }

    /**
     * Picks the stores to search. It uses the item's own store when its name matches a catalog
     * display name. Otherwise it uses the selected or available stores, narrowed to grocery stores
     * for grocery-like items when there are any.
     */
    private fun resolveEnrichmentSourceIds(state: SearchUiState, item: ShoppingListItem): List<String> {
        val enabledSourceIds = state.selectedOrAvailableSourceIds()
        // A store name that matches no catalog entry gives null here, so it does not restrict the
        // search.
        val storeId = item.store?.trim()?.takeIf { it.isNotBlank() }?.let { storeLabelToId(state, it) }
        if (storeId != null) {
            return listOf(storeId)
        }

        if (!looksLikeGroceryItem(item)) {
            return enabledSourceIds
        }

        // Grocery stores among the selected ones come first.
        val groceryEnabled = enabledSourceIds.filter { state.isGroceryStoreId(it) }
        if (groceryEnabled.isNotEmpty()) {
            return groceryEnabled
        }

        // Falls back to every grocery store in the catalog, even ones the user did not select.
        val groceryAvailable = state.availableStores
            .filter { it.isGroceryStore() }
            .map { it.sourceId }
        if (groceryAvailable.isNotEmpty()) {
            return groceryAvailable
        }

        return enabledSourceIds
    }

    /**
     * Matches display names ignoring case after trimming, and returns null for unknown store
     * names.
     */
    private fun storeLabelToId(state: SearchUiState, label: String): String? {
        val normalized = label.trim().takeIf { it.isNotBlank() } ?: return null
        return state.availableStores.firstOrNull { it.displayName.equals(normalized, ignoreCase = true) }?.sourceId
    }

    /**
     * The ranked offers worth reviewing, in rank order. When none is useful, a forced refresh
     * (showLowConfidence) still gets every offer.
     */
    internal fun selectReviewEnrichmentOffers(
        item: ShoppingListItem,
        rankedOffers: List<RankedEnrichmentOffer>,
        categoryQueries: List<String>,
        showLowConfidence: Boolean,
    ): List<RankedEnrichmentOffer> {
        // The filter keeps the rank order of rankedOffers.
        val useful = rankedOffers.filter { isUsefulEnrichmentOffer(item, it.offer, it.score, categoryQueries) }
        if (useful.isEmpty() && showLowConfidence) return rankedOffers
        return useful
    }

    /**
     * Two paths. When at least 45% of the item name's terms appear in the offer text, the score
     * must reach 0.70. Otherwise the offer must cover at least 70% of some category query, and the
     * server's confidence must be 0.52 or more. Example: coverage 0.5 with score 0.65 fails.
     */
    private fun isUsefulEnrichmentOffer(
        item: ShoppingListItem,
        offer: OfferResult,
        score: Double,
        categoryQueries: List<String>
    ): Boolean {
        val lexicalCoverage = offerLexicalCoverage(item.name, offer)
        if (lexicalCoverage >= 0.45) {
            return score >= 0.70
        }
        val categoryCoverage = offerCategoryCoverage(categoryQueries, offer)
        return categoryCoverage >= 0.70 && offer.matchConfidence >= 0.52
    }

    private fun retainRelevantShoppingItemEnrichments(
        existing: List<ShoppingItemEnrichmentSuggestion>,
        detail: ShoppingListDetail
    ): List<ShoppingItemEnrichmentSuggestion> {
        // Delegates to retainReviewableEnrichmentSuggestions, which decides which suggestions stay
        // for this detail.
        return retainReviewableEnrichmentSuggestions(existing, detail)
    }

    private fun retainRelevantRefreshingShoppingItemIds(
        existing: Set<String>,
        detail: ShoppingListDetail
    ): Set<String> {
        // An empty set needs no lookup against the detail.
        if (existing.isEmpty()) return emptySet()
        val knownItemIds = detail.items.map { it.itemId }.toSet()
        // Keeps refreshing marks only for items still in the detail, in their existing order.
        return existing.filterTo(linkedSetOf()) { it in knownItemIds }
    }

    /**
     * Weighted sum of the server's match confidence (0.56), name coverage (0.24) and category
     * coverage (0.12), plus small bonuses, clamped to 0..0.99. Example: confidence 0.8, coverage
     * 1.0, category 0.5, the same store and a title starting with the item name give 0.448 + 0.24
     * + 0.06 + 0.08 + 0.05 = 0.878.
     */
    private fun enrichmentOfferScore(item: ShoppingListItem, offer: OfferResult, categoryQueries: List<String>): Double {
        val lexicalCoverage = offerLexicalCoverage(item.name, offer)
        val categoryCoverage = offerCategoryCoverage(categoryQueries, offer)
        // The item's store label is mapped to an id through the latest state's catalog, and it
        // earns 0.08 only when that id is the offer's source.
        val storeBias = item.store
            ?.takeIf { it.isNotBlank() }
            ?.let { storeLabelToId(uiState.value, it) }
            ?.let { sourceId ->
                if (sourceId.equals(offer.source, ignoreCase = true)) 0.08 else 0.0
            }
            ?: 0.0

        val titleLower = offer.title.trim().lowercase(Locale.US)
        val itemLower = item.name.trim().lowercase(Locale.US)
        // Plain prefix check on lowercased text. Example: item "milk" and title "Milk 1L" get the
        // bonus.
        val prefixBonus = if (titleLower.startsWith(itemLower)) 0.05 else 0.0
        // Rewards offers that match a category well but share few words with the item name.
        val categoryFallbackBonus = if (categoryCoverage >= 0.85 && lexicalCoverage < 0.30) 0.03 else 0.0
        val score = (offer.matchConfidence * 0.56) +
            (lexicalCoverage * 0.24) +
            (categoryCoverage * 0.12) +
            storeBias +
            prefixBonus +
            categoryFallbackBonus
        return score.coerceIn(0.0, 0.99)
    }

    private fun offerLexicalCoverage(itemName: String, offer: OfferResult): Double {
        return enrichmentTextLexicalCoverage(itemName, buildEnrichmentOfferLexicalText(offer))
    }

    private fun offerCategoryCoverage(categoryQueries: List<String>, offer: OfferResult): Double {
        return enrichmentOfferCategoryCoverage(categoryQueries, offer)
    }

    private fun buildOfferLexicalText(offer: OfferResult): String {
        return buildEnrichmentOfferLexicalText(offer)
    }

    private fun textLexicalCoverage(queryText: String, candidateText: String): Double {
        return enrichmentTextLexicalCoverage(queryText, candidateText)
    }

    /**
     * Used by orEmptyCategoryQueries to compare category names with the item name.
     */
    private fun normalizeEnrichmentQuery(value: String): String {
        return normalizeEnrichmentQueryText(value)
    }

    /**
     * Used by looksLikeGroceryItem to count the words in a name.
     */
    private fun tokenizeEnrichmentText(value: String): Set<String> {
        return tokenizeEnrichmentTerms(value)
    }

    // Grocery heuristic: a known grocery unit, or a short plain name without paths, underscores or long numbers.
    private fun looksLikeGroceryItem(item: ShoppingListItem): Boolean {
        // Example: unit " KG" becomes "kg" and matches GROCERY_UNITS.
        val unit = item.unit?.trim()?.lowercase(Locale.US)
        if (unit in GROCERY_UNITS) {
            return true
        }
        val cleaned = item.name.trim()
        if (cleaned.isBlank()) return false
        // Names with slashes or underscores count as not grocery.
        if (cleaned.any { it == '/' || it == '_' }) return false
        // Three or more digits in a row, as in a model number, rule out grocery.
        if (Regex("""\d{3,}""").containsMatchIn(cleaned)) return false
        val words = tokenizeEnrichmentText(cleaned)
        // Example: "whole milk", with two terms, looks like grocery. A five-word name does not.
        return words.isNotEmpty() && words.size <= 4
    }

    private fun buildOfferListNote(): String? {
        return null
    }
}
