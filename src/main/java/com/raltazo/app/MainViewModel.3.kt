package com.raltazo.app

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val appVersion = BuildConfig.VERSION_NAME
    private val repository = WalletRepository()
    private var sessionId: String? = null
    private var activeSearchJob: Job? = null

    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState

    fun clearSelectedSources() {
        _uiState.update { state ->
            state.copy(
                form = state.form.copy(
                    selectedSourceIds = emptyList()
                )
            )
        }
    }

    fun refreshStoreCatalog() {
        viewModelScope.launch {
            _uiState.update { it.copy(isStoreCatalogLoading = true) }
            try {
                val settings = uiState.value.settings
                val stores = repository.getStoreCatalog(settings.baseUrl, settings.apiKey, sessionId, appVersion)
                    .filter { it.enabled }
                    .sortedWith(
                        compareBy<StoreCatalogEntry> {
                            // Order is local, then shipped, then marketplace, with names compared
                            // case-insensitively within each kind.
                            when (it.kind) {
                                StoreKind.LOCAL -> 0
                                StoreKind.SHIPPED -> 1
                                StoreKind.MARKETPLACE -> 2
                            }
                        }.thenBy { it.name.lowercase() }
                    )
                _uiState.update { state ->
                    val previousIds = state.availableStores.map { it.sourceId }
                    val nextIds = stores.map { it.sourceId }
                    val retained = state.form.selectedSourceIds.filter { it in nextIds }
                    // Keep surviving selections in catalog order; fall back to defaults only on the first load.
                    val source = when {
                        // Example: catalog [a, b, c] with selection [c, a, x] gives [a, c]. If
                        // nothing survives a refresh, the selection stays empty and is not reset
                        // to defaults.
                        retained.isNotEmpty() -> nextIds.filter { it in retained }
                        previousIds.isEmpty() -> defaultSelectedStoreIds(stores)
                        else -> retained
                    }
                    state.copy(
                        availableStores = stores,
                        form = state.form.copy(selectedSourceIds = source),
                        isStoreCatalogLoading = false
                    )
                }
            } catch (error: Exception) {
                // On failure, the previous catalog and selection are kept.
                Log.w("RaltaZo", "Failed to load store catalog", error)
                _uiState.update { it.copy(isStoreCatalogLoading = false) }
            }
        }
    }

    fun setCapturedImage(base64: String, summary: String) {
        val currentCount = base64.length
        // This limit counts Base64 characters. At 4 characters per 3 bytes, it allows about
        // 1,800,000 bytes of image. A rejected image leaves any earlier one in place.
        val limit = 2_400_000
        if (currentCount > limit) {
            _uiState.update { it.copy(errorMessage = "Captured image is too large. Try a lower resolution photo.") }
            return
        }
        _uiState.update { state ->
            state.copy(
                form = state.form.copy(
                    capturedImageBase64 = base64,
                    selectedImageLabel = summary
                ),
                errorMessage = null
            )
        }
    }

    fun clearCapturedImage() {
        _uiState.update { state ->
            state.copy(
                form = state.form.copy(
                    capturedImageBase64 = null,
                    selectedImageLabel = "No image selected"
                )
            )
        }
    }

    fun submitSearch(): Boolean {
        val state = _uiState.value
        // Allows only one search at a time. A true return means a search was started, not that it
        // succeeded.
        if (state.isSearching) return false

        val validationError = validate(state.form)
        if (validationError != null) {
            _uiState.update { it.copy(errorMessage = validationError) }
            return false
        }

        activeSearchJob = viewModelScope.launch {
            // Results and progress from the previous search are cleared before the request, so
            // stale offers never sit beside the new status.
            _uiState.update { it.copy(isSearching = true, currentSearchId = null, currentStatus = "queued", progressCompletedSources = 0, progressTotalSources = null, results = emptyList(), warnings = emptyList(), debugPrompts = emptyList(), errorMessage = null) }
            try {
                val current = _uiState.value
                val request = buildRequest(current.form)
                val response = repository.createSearch(
                    current.settings.baseUrl,
                    current.settings.apiKey,
                    sessionId,
                    appVersion,
                    request
                )
                _uiState.update {
                    it.copy(
                        currentSearchId = response.searchId,
                        currentStatus = response.status,
                        progressCompletedSources = response.progressCompletedSources,
                        progressTotalSources = response.progressTotalSources,
                        results = response.offers,
                        warnings = response.warnings,
                        debugPrompts = response.debugPrompts
                    )
                }
                pollSearchUntilDone(response.searchId)
            } catch (_: CancellationException) {
                _uiState.update { it.copy(isSearching = false, currentStatus = "cancelled", progressCompletedSources = null, progressTotalSources = null, errorMessage = null) }
            } catch (error: Exception) {
                _uiState.update { it.copy(isSearching = false, currentStatus = "failed", errorMessage = error.message ?: "Search failed.") }
            } finally {
                // Clears the reference on every exit path.
                activeSearchJob = null
            }
        }
        return true
    }

    fun cancelActiveSearch() {
        val state = uiState.value
        val searchId = state.currentSearchId
        // Read before the job is cancelled, because the cancelled job rewrites the state. The
        // backend is told only when it holds a search id that may still be running.
        val shouldNotifyBackend = !searchId.isNullOrBlank() && (state.isSearching || state.currentStatus == "queued" || state.currentStatus == "running")

        activeSearchJob?.cancel()
        activeSearchJob = null

        // Only an in-flight search is overwritten, so a finished or failed search keeps its status
        // and error.
        _uiState.update {
            if (it.isSearching) {
                it.copy(isSearching = false, currentStatus = "cancelled", progressCompletedSources = null, progressTotalSources = null, errorMessage = null)
            } else {
                it
            }
        }

        if (shouldNotifyBackend) {
            viewModelScope.launch {
                try {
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

}
