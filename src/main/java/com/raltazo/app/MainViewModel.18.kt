package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the search and shopping UI state; prefs and appVersion must be set before any method here
 * runs, or the lateinit access throws.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()
    private lateinit var prefs: AppPrefs
    private lateinit var appVersion: String

    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState
    private var sessionId: String? = null
    private var pendingInviteToken: String? = null

    fun refreshAuthProviders() {
        viewModelScope.launch {
            _uiState.update { it.copy(authProvidersLoading = true, authProvidersError = null) }
            try {
                // Snapshot taken after the loading flag is set; its settings and profile are used
                // for the whole request.
                val state = uiState.value
                // If profile hydration throws, providers are not fetched and the error branch
                // clears the loading flag.
                val hydratedProfile = ensureShoppingProfile(state)
                val providers = repository.getAuthProviders(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                )
                _uiState.update {
                    it.copy(
                        shoppingProfile = hydratedProfile,
                        authProviders = providers,
                        authProvidersLoading = false,
                        authProvidersError = null,
                    )
                }
            } catch (exc: Exception) {
                // The exception's own message wins; the localized text is used only when it has
                // none.
                _uiState.update {
                    it.copy(
                        authProvidersLoading = false,
                        authProvidersError = exc.message ?: trlf(it.settings.appLanguageCode, "Failed to load sign-in providers."),
                    )
                }
            }
        }
    }

    fun resetShoppingIdentity(notice: String = "Signed out from lists.") {
        val oldSessionId = sessionId
        val oldState = uiState.value
        // Runs before the session rotates so that the push token is unregistered under the session
        // it was registered with.
        unregisterCurrentPushToken(oldState, oldSessionId)
        sessionId = prefs.rotateSessionId()
        pendingInviteToken = null
        _uiState.update {
            it.copy(
                shoppingProfile = null,
                shoppingLists = emptyList(),
                settingsOverrides = emptyMap(),
                listItems = emptyMap(),
                members = emptyList(),
                shoppingListsLoading = false,
                catalog = emptyList(),
                lastError = null,
                notice = notice,
                selectedListId = null,
                shoppingItemsLoading = false,
                pendingItems = emptyList(),
                favoriteNames = emptySet(),
                favoriteItems = emptyList(),
                shoppingSession = null,
                authenticatedUserId = null,
                authProviders = emptyList(),
                authProvidersLoading = false,
                authProvidersError = null,
            )
        }
        // Reloads sign-in providers under the new session id so the signed-out screen has choices
        // again.
        refreshAuthProviders()
    }

    fun setFavoriteShoppingItem(name: String, normalizedName: String? = null, favorite: Boolean) {
        val cleanName = name.trim()
        // Blank names stop here without a request or any state change.
        if (cleanName.isBlank()) return

        viewModelScope.launch {
            try {
                val state = uiState.value
                // When this yields null, the coroutine ends without setting a notice or an error.
                requireGoogleLinkedProfile(state) ?: return@launch
                val favoriteItems = repository.updateShoppingListItemFavorite(
                    baseUrl = state.settings.baseUrl,
                    apiKey = state.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    name = cleanName,
                    normalizedName = normalizedName?.trim()?.takeIf { it.isNotBlank() },
                    favorite = favorite,
                )
                // Favorite names are rebuilt from the server's list, trimmed and lowercased with
                // Locale.US, so " Milk " becomes "milk".
                _uiState.update {
                    it.copy(
                        notice = if (favorite) {
                            trl(it.settings.appLanguageCode, "Added to favorites.", "Dodano med priljubljene.")
                        } else {
                            trl(it.settings.appLanguageCode, "Removed from favorites.", "Odstranjeno iz priljubljenih.")
                        },
                        favoriteItems = favoriteItems,
                        favoriteNames = favoriteItems
                            .map { item -> item.normalizedName.trim().lowercase(Locale.US) }
                            .toSet(),
                    )
                }
            } catch (exc: Exception) {
                _uiState.update {
                    it.copy(
                        lastError = exc.message ?: trl(
                            it.settings.appLanguageCode,
                            "Failed to update favorite item.",
                            "Posodobitev priljubljenega izdelka ni uspela.",
                        ),
                    )
                }
            }
        }
    }
}
