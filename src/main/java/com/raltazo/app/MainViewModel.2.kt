package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.Locale

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()
    private val prefs = AppPrefs(application)
    private var sessionId: String = prefs.loadOrCreateSessionId()
    private val appVersion = "0.2.93a4f2ba-beta"
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()
    private var activeSearchJob: Job? = null
    private var pendingClearedItemsUndo: ClearedShoppingItemsUndo? = null
    private var pendingInviteToken: String? = null
    private var pendingInviteJoinJob: Job? = null
    private var shoppingItemSuggestionJob: Job? = null
    private val shoppingItemSuggestionSearchTracker = ShoppingListItemSuggestionSearchTracker()
    private val shoppingItemEnrichmentJobs: MutableMap<String, Job> = LinkedHashMap()
    private val listsLoginRequiredMessage = "In order to use lists, you have to be logged in with Google."

    init {
        val savedSettings = prefs.loadSettings()
        // The form's exactBarcodeOnly starts from the saved setting. Both copies are changed
        // together in updateExactOnly.
        _uiState.update { state ->
            state.copy(
                settings = savedSettings,
                form = state.form.copy(exactBarcodeOnly = savedSettings.exactBarcodeOnly),
            )
        }
        refreshStoreCatalog()
    }

    fun updateBaseUrl(value: String) {
        _uiState.update { state ->
            val next = state.copy(settings = state.settings.copy(baseUrl = value))
            // MutableStateFlow.update may run this lambda more than once under contention, so the
            // save can repeat. The last successful pass holds the committed settings.
            prefs.saveSettings(next.settings)
            next
        }
        refreshStoreCatalog()
    }

    fun updateApiKey(value: String) {
        _uiState.update { state ->
            val next = state.copy(settings = state.settings.copy(apiKey = value))
            prefs.saveSettings(next.settings)
            next
        }
        refreshStoreCatalog()
    }

    fun updateAppLanguage(value: String) {
        _uiState.update { state ->
            val next = state.copy(settings = state.settings.copy(appLanguage = value))
            prefs.saveSettings(next.settings)
            next
        }
    }

    fun updateShakeToClearBought(value: Boolean) {
        _uiState.update { state ->
            val next = state.copy(settings = state.settings.copy(shakeToClearBought = value))
            prefs.saveSettings(next.settings)
            next
        }
    }

    fun updateMoveCheckedItemsToBottom(value: Boolean) {
        _uiState.update { state ->
            val next = state.copy(settings = state.settings.copy(moveCheckedItemsToBottom = value))
            prefs.saveSettings(next.settings)
            next
        }
    }

    fun updateAppNotificationsEnabled(value: Boolean) {
        // The state is captured before the update so that the unregister call below still sees the
        // settings from before the change.
        val previousState = uiState.value
        // Returning early on an unchanged value avoids saving again and unregistering the push
        // token a second time.
        if (previousState.settings.appNotificationsEnabled == value) return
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

    fun updateReplaceMatchedItemNameByDefault(value: Boolean) {
        _uiState.update { state ->
            val next = state.copy(
                settings = state.settings.copy(replaceMatchedItemNameByDefault = value)
            )
            prefs.saveSettings(next.settings)
            next
        }
    }

    fun updateQueryType(type: QueryType) {
        _uiState.update { state ->
            state.copy(
                form = when (type) {
                    // Choosing IMAGE always clears any earlier image and marks it as missing, even
                    // when IMAGE was already selected.
                    QueryType.IMAGE -> state.form.copy(
                        queryType = type,
                        imageUri = null,
                        imageError = "No image selected",
                    )
                    else -> state.form.copy(queryType = type)
                },
                searchInputError = null,
            )
        }
    }

    fun updateTextQuery(value: String) {
        _uiState.update { state ->
            state.copy(form = state.form.copy(textQuery = value.take(220)), searchInputError = null)
        }
    }

    fun updateBarcode(value: String) {
        _uiState.update { state ->
            state.copy(
                form = state.form.copy(barcode = value.filter { it.isDigit() }.take(32)),
                searchInputError = null,
            )
        }
    }

    fun updateExactOnly(value: Boolean) {
        _uiState.update { state ->
            val next = state.copy(
                settings = state.settings.copy(exactBarcodeOnly = value),
                form = state.form.copy(exactBarcodeOnly = value),
            )
            prefs.saveSettings(next.settings)
            next
        }
    }

    fun updateCondition(value: ConditionMode) {
        _uiState.update { state -> state.copy(form = state.form.copy(condition = value)) }
    }

    fun updateShipToCountry(value: String) {
        _uiState.update { state -> state.copy(form = state.form.copy(shipToCountry = value.uppercase())) }
    }

    fun updateSortBy(value: SortMode) {
        _uiState.update { state -> state.copy(form = state.form.copy(sortBy = value)) }
    }

    fun updateMaxResults(value: Int) {
        // Out-of-range values are clamped: 0 becomes 1 and 80 becomes 50.
        _uiState.update { state -> state.copy(form = state.form.copy(maxResults = value.coerceIn(1, 50))) }
    }

    fun toggleSelectedSource(sourceId: String, selected: Boolean) {
        // Ids are compared trimmed and lowercased. A blank id is ignored.
        val id = sourceId.trim().lowercase()
        if (id.isBlank()) return
        _uiState.update { state ->
            val current = state.form.selectedSourceIds.toMutableList()
            current.removeAll { it == id }
            if (selected) current.add(id)
            val available = availableStoreIds(state)
            // The result is rebuilt from the available store ids. Its order follows the catalog,
            // not the order of clicks, and any id not in the catalog is dropped even when
            // selected.
            state.copy(form = state.form.copy(selectedSourceIds = available.filter { current.contains(it) }))
        }
    }

    fun selectAllSources() {
        _uiState.update { state ->
            state.copy(form = state.form.copy(selectedSourceIds = availableStoreIds(state)))
        }
    }

    fun selectVisibleSources(sourceIds: List<String>) {
        // Incoming ids are normalized and deduplicated. The selection keeps only available ids, in
        // catalog order.
        val visible = sourceIds.map { it.trim().lowercase(Locale.US) }.filter { it.isNotBlank() }.distinct()
        _uiState.update { state ->
            state.copy(form = state.form.copy(selectedSourceIds = availableStoreIds(state).filter { visible.contains(it) }))
        }
    }

}
