package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()
    private val prefs = AppPrefs(application)
    private val appVersion = BuildConfig.VERSION_NAME
    private var sessionId: String? = null

    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState

    fun exchangeAuthProviderToken(provider: AuthProvider, token: String) {
        // The trimmed token is both checked and sent, so whitespace-only input is rejected before
        // any request.
        val normalizedToken = token.trim()
        if (normalizedToken.isBlank()) {
            _uiState.update {
                it.copy(authProvidersError = trlf(it.settings.appLanguageCode, "Provider token is required."))
            }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(authProvidersLoading = true, authProvidersError = null) }
            try {
                val latest = _uiState.value
                val response = repository.exchangeAuthProviderToken(
                    baseUrl = latest.settings.baseUrl,
                    apiKey = latest.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    request = AuthProviderExchangeRequest(
                        provider = provider.apiValue,
                        providerToken = normalizedToken
                    )
                )
                _uiState.update {
                    it.copy(
                        shoppingProfile = ShoppingProfile(
                            profileId = response.profileId,
                            sessionId = response.sessionId,
                            displayName = response.displayName,
                            linkedAuthProviders = response.linkedIdentities.map { value -> value.provider }
                        ),
                        authProvidersLoading = false,
                        authProvidersError = null
                    )
                }
                // These calls run only after the new profile and session are stored in state.
                consumePendingInviteToken()
                refreshShoppingLists()
                refreshAuthProviders()
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        authProvidersLoading = false,
                        authProvidersError = error.message
                            ?: trlf(it.settings.appLanguageCode, "Failed to link auth provider.")
                    )
                }
            }
        }
    }

    fun trackOfferClick(offer: OfferResult, rankPosition: Int?) {
        val state = _uiState.value
        // Without a current search id, nothing is tracked.
        val searchId = state.currentSearchId ?: return
        viewModelScope.launch {
            try {
                repository.trackOfferClick(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    request = OfferClickRequest(
                        searchId = searchId,
                        source = offer.source,
                        url = offer.affiliateUrl ?: offer.url,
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

    private suspend fun pollSearchUntilDone(searchId: String) {
        // The whole poll is capped at 120 seconds of wall-clock time. Time spent waiting on each
        // request counts toward the cap, so the number of polls varies.
        val deadline = System.currentTimeMillis() + 120_000L
        val startedAt = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            // Settings are re-read on every iteration, so a changed base URL or API key applies
            // from the next poll.
            val pollState = _uiState.value
            val progress = repository.getSearch(
                baseUrl = pollState.settings.baseUrl,
                apiKey = pollState.settings.apiKey,
                sessionId = sessionId,
                appVersion = appVersion,
                searchId = searchId
            )
            _uiState.update {
                it.copy(
                    searchStatus = progress.status,
                    completedSources = progress.progressCompletedSources,
                    totalSources = progress.progressTotalSources,
                    offers = progress.offers,
                    warnings = progress.warnings,
                    debugPrompts = progress.debugPrompts
                )
            }
            // Only these three statuses end polling early. Any other status, including an unknown
            // one, keeps polling until the deadline.
            if (progress.status == "completed" || progress.status == "failed" || progress.status == "cancelled") {
                _uiState.update { it.copy(isSubmitting = false) }
                return
            }
            // Poll less often the longer the search has been running.
            val elapsed = System.currentTimeMillis() - startedAt
            // Sleeps are 1 s for the first 15 s, 2 s until 45 s, then 3 s. Ignoring request time,
            // that is about 15 polls, then about 15 more, then about 25 before the cap.
            val delayMs = when {
                elapsed < 15_000L -> 1_000L
                elapsed < 45_000L -> 2_000L
                else -> 3_000L
            }
            delay(delayMs)
        }
        _uiState.update {
            it.copy(
                isSubmitting = false,
                searchStatus = "timeout",
                error = "Search polling timed out."
            )
        }
    }

    /**
     * Returns the first problem found, or null when the form is valid. The store selection is
     * checked before the query.
     */
    private fun validate(form: SearchFormState): String? {
        if (form.selectedSourceIds.isEmpty()) {
            return "Select at least one store."
        }
        return when (form.queryType) {
            QueryType.TEXT -> if (form.textQuery.isBlank()) "Enter a text query." else null
            QueryType.BARCODE -> if (form.barcodeValue.isBlank()) "Provide a barcode value." else null
            QueryType.IMAGE -> if (form.imageBase64.isNullOrBlank()) "Capture a product photo first." else null
        }
    }

    private fun unregisterCurrentPushToken(
        state: SearchUiState,
        unregisterSessionId: String? = sessionId
    ) {
        val pendingToken = prefs.loadPendingPushToken()
        // A pending token takes precedence over the registered one.
        val tokenToUnregister = pendingToken ?: prefs.loadRegisteredPushToken()
        // With no token there is nothing to send, so the stored state is cleared without a network
        // call.
        if (tokenToUnregister.isNullOrBlank()) {
            prefs.clearRegisteredPushState()
            return
        }
        viewModelScope.launch {
            try {
                repository.unregisterPushToken(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = unregisterSessionId,
                    appVersion = appVersion,
                    pushToken = tokenToUnregister
                )
            } catch (_: Exception) {
                // Failures are ignored; the stored push state is cleared either way.
            } finally {
                // This runs on success and on failure, so stored push state is always cleared
                // after the attempt.
                prefs.clearRegisteredPushState()
            }
        }
    }

    private fun buildRequest(form: SearchFormState): SearchRequest {
        val state = _uiState.value
        val input = when (form.queryType) {
            QueryType.TEXT -> SearchInput(type = QueryType.TEXT.apiValue, text = form.textQuery.trim())
            QueryType.BARCODE -> SearchInput(type = QueryType.BARCODE.apiValue, barcodeValue = form.barcodeValue.trim())
            QueryType.IMAGE -> SearchInput(type = QueryType.IMAGE.apiValue, text = null, imageBase64 = form.imageBase64)
        }
        // Exact matching applies only to barcode queries. Alternatives are requested exactly when
        // exact matching is off.
        val barcodeExactOnly = form.queryType == QueryType.BARCODE && form.exactOnly
        return SearchRequest(
            input = input,
            options = SearchOptions(
                exactMatchOnly = barcodeExactOnly,
                includeAlternatives = !barcodeExactOnly,
                condition = form.condition.apiValue,
                shipToCountry = resolveShipToCountry(state, form.selectedSourceIds.sorted()),
                sortBy = form.sortBy.apiValue,
                maxResults = form.maxResults,
                preferredSourceIds = form.selectedSourceIds.sorted()
            )
        )
    }
}
