package com.raltazo.app

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

// Email-invite and shopping-list member actions, which trim and validate input, update the
// UI state, and run repository calls in a coroutine scope. The members used here but
// declared elsewhere in the class are:
//   val uiState: StateFlow<SearchUiState>
//   suspend fun requireGoogleLinkedProfile(state: SearchUiState): ShoppingProfile?
//   private fun buildSharedWithLabels(detail: ShoppingListDetail, currentProfileId: String?): List<String>
//   private fun buildEstimatedCostLabel(detail: ShoppingListDetail): String?
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()
    private var sessionId = GenerationRefresh.newSessionId()
    /**
     * Any failure while reading package info gives an empty version instead of throwing during
     * construction.
     */
    private val appVersion: String = runCatching {
        val packageName = application.packageName
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            application.packageManager.getPackageInfo(packageName, 0)
        }
        // versionName can be null, which becomes an empty string.
        packageInfo.versionName.orEmpty()
    }.getOrDefault("").trim()

    private val _uiState = MutableStateFlow(SearchUiState())
    fun shareShoppingListWithEmail(
        listId: String,
        email: String
    ) {
        val normalizedListId = listId.trim()
        val normalized = email.trim().lowercase(Locale.US)
        // The list is checked before the email, so when both are blank only "Choose a list first."
        // is shown.
        if (normalizedListId.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Choose a list first.") }
            return
        }
        if (normalized.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Email is required.") }
            return
        }
        // Validation runs before launch, so invalid input never sets the loading flag or reaches
        // the repository.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingShoppingLists = true,
                    errorMessage = null
                )
            }
            try {
                // This snapshot is read after the loading update, and both repository calls use
                // its settings.
                val state = uiState.value
                // A null profile ends the coroutine here, before any repository call.
                val profile = requireGoogleLinkedProfile(state) ?: return@launch
                val preview = repository.shareShoppingListByEmail(
                    state.settings.baseUrl,
                    state.settings.apiKey,
                    sessionId,
                    appVersion,
                    normalizedListId,
                    normalized
                )
                // Sharing returns only an invite preview, so the detail is fetched again to
                // refresh the shared-with labels and the cost.
                val detail = repository.getShoppingListDetail(
                    state.settings.baseUrl,
                    state.settings.apiKey,
                    sessionId,
                    appVersion,
                    normalizedListId
                )
                val sharedWithLabels = buildSharedWithLabels(detail, profile.profileId)
                val estimatedCost = buildEstimatedCostLabel(detail)
                // A null or blank cost label removes the list's entry instead of storing an empty
                // string.
                _uiState.update {
                    it.copy(
                        sharedWithByListId = it.sharedWithByListId + (normalizedListId to sharedWithLabels),
                        estimatedCostByListId = estimatedCost
                            ?.takeIf { value -> value.isNotBlank() }
                            ?.let { value -> it.estimatedCostByListId + (normalizedListId to value) }
                            ?: (it.estimatedCostByListId - normalizedListId),
                        selectedShoppingList = if (it.selectedShoppingList?.listId == normalizedListId) {
                            // The open list is replaced only when it is the list just shared, so
                            // another open list is left as it is.
                            detail
                        } else {
                            it.selectedShoppingList
                        },
                        isLoadingShoppingLists = false,
                        errorMessage = null,
                        infoMessage = trl(
                            it.settings.appLanguageCode,
                            "Invite email sent to $normalized. Code: ${preview.code}.",
                            "Povabilo je bilo poslano na $normalized. Koda: ${preview.code}."
                        ),
                        latestShoppingListInvitePreview = preview
                    )
                }
            } catch (error: Exception) {
                // This also catches a failed detail fetch after a successful share; then the error
                // is shown and no invite preview is stored.
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        errorMessage = error.message ?: "Failed to send invite email."
                    )
                }
            }
        }
    }

    fun deleteShoppingListMember(
        listId: String,
        memberProfileId: String
    ) {
        val normalizedListId = listId.trim()
        val normalizedMemberProfileId = memberProfileId.trim()
        if (normalizedListId.isBlank() || normalizedMemberProfileId.isBlank()) {
            _uiState.update {
                it.copy(errorMessage = trlf(it.settings.appLanguageCode, "Choose a member first."))
            }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingShoppingLists = true,
                    errorMessage = null
                )
            }
            try {
                val state = uiState.value
                requireGoogleLinkedProfile(state) ?: return@launch
                // Deleting returns the updated detail, so no second fetch is needed.
                val detail = repository.deleteShoppingListMember(
                    state.settings.baseUrl,
                    state.settings.apiKey,
                    sessionId,
                    appVersion,
                    normalizedListId,
                    normalizedMemberProfileId
                )
                // The current profile id comes from the snapshot taken before the delete call.
                val sharedWithLabels = buildSharedWithLabels(detail, state.shoppingProfile?.profileId)
                val estimatedCost = buildEstimatedCostLabel(detail)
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
                        errorMessage = null,
                        infoMessage = trlf(
                            it.settings.appLanguageCode,
                            "Member removed."
                        )
                    )
                }
            } catch (error: Exception) {
                // The localized fallback is used only when the exception has no message.
                _uiState.update {
                    it.copy(
                        isLoadingShoppingLists = false,
                        errorMessage = error.message
                            ?: trlf(it.settings.appLanguageCode, "Failed to remove member.")
                    )
                }
            }
        }
    }

}
