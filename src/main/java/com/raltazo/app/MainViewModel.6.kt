package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()
    private var sessionId = readInstallSessionId(application)
    private val appVersion = readAppVersionName(application)

    private val _uiState = MutableStateFlow(SearchUiState())

    // Creates a shopping list, optionally emails an invite for it, then refreshes the list overview.
    fun createShoppingList(
        name: String,
        color: String? = null,
        shareInviteEmail: String? = null,
    ) {
        val cleanName = name.trim()
        // A blank name is rejected before loading starts or any request is made.
        if (cleanName.isBlank()) {
            _uiState.update { state ->
                state.copy(
                    error = trlf(state.settings.appLanguageCode, "List name is required."),
                )
            }
            return
        }
        // A blank color becomes null rather than being sent as an empty value.
        val normalizedColor = color?.trim()?.takeIf { it.isNotBlank() }
        // Lowercasing uses Locale.US so the address is not changed by the device's language rules.
        // A blank address becomes null, and no invite is attempted.
        val normalizedShareEmail = shareInviteEmail
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotBlank() }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // This snapshot's settings are used for every request in this run.
                val state = uiState.value
                val activeProfile = requireGoogleLinkedProfile(state) ?: return@launch
                val createdList = repository.createShoppingList(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    name = cleanName,
                    color = normalizedColor,
                )
                var createMessage = trlf(state.settings.appLanguageCode, "List created.")
                var shareResult: ShoppingListEmailInvite? = null
                if (!normalizedShareEmail.isNullOrBlank()) {
                    // A failed invite is caught here so it doesn't undo the result: the list
                    // already exists, and the message reports partial success instead of an error.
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
                // The lists are reloaded after creation so the overview includes the new list.
                val lists = loadShoppingLists(state)
                // The current maps are read from _uiState again rather than from the snapshot. The
                // first result holds estimated costs and the second holds shared-with data.
                val metadata = loadListOverviewMetadataSafely(
                    state = state,
                    lists = lists,
                    activeProfileId = activeProfile.profileId,
                    previousSharedWithByListId = _uiState.value.sharedWithByListId,
                    previousEstimatedCostByListId = _uiState.value.estimatedCostByListId,
                )
                _uiState.update {
                    it.copy(
                        activeProfile = activeProfile,
                        shoppingLists = lists,
                        estimatedCostByListId = metadata.first,
                        sharedWithByListId = metadata.second,
                        isLoading = false,
                        error = null,
                        listDetail = createdList,
                        message = createMessage,
                        emailInviteResult = shareResult,
                    )
                }
            } catch (error: Exception) {
                // This catches failures from creating the list or reloading the lists, but not
                // from the invite.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = error.message
                            ?: trlf(it.settings.appLanguageCode, "Failed to create shopping list."),
                    )
                }
            }
        }
    }

}
