package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the screen state for shopping lists and feedback; every change goes through
 * _uiState.update.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()
    private var sessionId: String
    private val appVersion: String

    private val _uiState = MutableStateFlow(SearchUiState())

    fun openShoppingList(listId: String) {
        // Blank or whitespace-only ids return without touching state.
        val cleanListId = listId.trim()
        if (cleanListId.isBlank()) {
            return
        }

        viewModelScope.launch {
            // Set before any awaited call, so the screen shows loading while the detail is
            // fetched.
            _uiState.update {
                it.copy(
                    openingShoppingListId = null,
                    shoppingListDetailLoading = true,
                    shoppingListDetailError = null,
                    shoppingListsLoading = true
                )
            }
            try {
                // Snapshot read once; its settings are used for every call below.
                val state = uiState.value
                val profile = requireGoogleLinkedProfile(state) ?: return@launch
                val detail = repository.getShoppingListDetail(
                    hasuraUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    listId = cleanListId
                )
                // Runs only after the detail loads; a throw from either call lands in the catch.
                val shoppingLists = loadShoppingLists(state)
                // Re-read after the awaits above, so the current alerts are what is passed in, not
                // the older snapshot.
                val summary = _uiState.value
                val activePriceAlerts = loadPriceAlertsSafely(state, summary.activePriceAlerts)
                val (sharedWithByListId, estimatedCostByListId) = loadListOverviewMetadataSafely(
                    state,
                    shoppingLists,
                    profile.profileId,
                    _uiState.value.sharedWithByListId,
                    _uiState.value.estimatedCostByListId
                )
                val freshFavoritesSummary = _uiState.value
                val favoriteShoppingItems = loadFavoriteShoppingItemsSafely(
                    state,
                    freshFavoritesSummary.favoriteShoppingItems
                )
                // update can run this block more than once when another write races it, so it only
                // derives values and copies state.
                _uiState.update { currentState ->
                    // Normalized favorite names, kept in list order
                    val names = favoriteShoppingItems
                        .asSequence()
                        .map { favorite -> favorite.normalizedName.trim().lowercase(Locale.US) }
                        .toCollection(LinkedHashSet())
                    // Duplicate favorites collapse to their first spelling, e.g. "Milk " and
                    // "milk" give one entry, "milk".
                    currentState.copy(
                        googleLinkedProfile = profile,
                        shoppingLists = shoppingLists,
                        sharedWithByListId = sharedWithByListId,
                        estimatedCostByListId = estimatedCostByListId,
                        activePriceAlerts = activePriceAlerts,
                        shoppingListsLoading = false,
                        shoppingListDetailError = null,
                        selectedShoppingList = detail,
                        shoppingListDetailLoading = false,
                        favoriteShoppingItems = favoriteShoppingItems,
                        favoriteShoppingNames = names
                    )
                }
                // Called only after the new detail is stored, and only on success.
                refreshShoppingListItemSuggestions()
            } catch (error: Exception) {
                // The previous selectedShoppingList stays as it was; only the flags and error
                // change.
                _uiState.update {
                    it.copy(
                        shoppingListsLoading = false,
                        shoppingListDetailError = error.message ?: "Failed to load shopping list.",
                        shoppingListDetailLoading = false
                    )
                }
            }
        }
    }

    /**
     * Resets everything tied to an open list, including the live-list close marker.
     */
    fun clearSelectedShoppingList() {
        _uiState.update {
            it.copy(
                selectedShoppingList = null,
                shoppingListDetailError = null,
                shoppingListHistory = emptyList(),
                shoppingListLeaders = emptyList(),
                openingShoppingListId = null,
                shoppingListItemSuggestions = emptyList(),
                shoppingListItemSuggestionsLoading = false,
                shoppingListPurchaseSuggestions = emptySet(),
                shoppingListPurchaseSuggestionsLoading = false,
                manuallyClosedLiveShoppingListId = null
            )
        }
    }

    fun dismissShoppingListNotice() {
        _uiState.update {
            it.copy(
                shoppingListNoticeMessage = null
            )
        }
    }

    fun dismissFeedbackMessage() {
        _uiState.update {
            it.copy(feedbackMessage = null, feedbackError = null)
        }
    }

    fun submitFeedbackReport(contactEmail: String, message: String) {
        // Locale.US keeps lowercasing the same on every device locale, such as Turkish dotted and
        // dotless i.
        val cleanEmail = contactEmail.trim().lowercase(Locale.US)
        val cleanMessage = message.trim()

        if (cleanEmail.isNotBlank() && (!cleanEmail.contains("@") || !cleanEmail.substringAfter("@", "").contains("."))) {
            _uiState.update {
                it.copy(feedbackError = trlf(it.settings.appLanguageCode, "Enter a valid email or leave it empty."))
            }
            return
        }
        // The email is checked first, so at most one error shows.
        if (cleanMessage.isBlank()) {
            _uiState.update {
                it.copy(feedbackError = trlf(it.settings.appLanguageCode, "Feedback message is required."))
            }
            return
        }

        // Both failed checks return before this point, so they never reach the network.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isSubmittingFeedback = true,
                    feedbackMessage = null,
                    feedbackError = null
                )
            }
            try {
                val state = uiState.value
                val appSettings = state.settings
                // A blank email is sent as null rather than an empty string.
                repository.submitFeedbackReport(
                    hasuraUrl = appSettings.baseUrl,
                    apiKey = appSettings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    request = FeedbackReportRequest(
                        contactEmail = cleanEmail.ifBlank { null },
                        message = cleanMessage,
                        appVersion = appVersion,
                        appLanguageCode = appSettings.appLanguageCode,
                        exactBarcodeOnly = appSettings.exactBarcodeOnly,
                        shakeToClearBought = appSettings.shakeToClearBought,
                        moveCheckedItemsToBottom = appSettings.moveCheckedItemsToBottom,
                        appNotificationsEnabled = appSettings.appNotificationsEnabled,
                        replaceMatchedItemNameByDefault = appSettings.replaceMatchedItemNameByDefault,
                        apiUrl = appSettings.baseUrl,
                        feedbackKeyStatus = feedbackApiKeyStatus(apiKey = appSettings.apiKey)
                    )
                )
                // Uses the app language at completion time, which may differ from the language
                // when sending.
                _uiState.update {
                    it.copy(
                        isSubmittingFeedback = false,
                        feedbackMessage = trlf(it.settings.appLanguageCode, "Thank you for the feedback.")
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isSubmittingFeedback = false,
                        feedbackError = feedbackSubmissionErrorMessage(
                            appLanguageCode = it.settings.appLanguageCode,
                            error = error,
                        )
                    )
                }
            }
        }
    }

}
