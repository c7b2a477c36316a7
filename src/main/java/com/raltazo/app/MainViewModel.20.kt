package com.raltazo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WalletRepository()

    private var sessionId: String? = null
    private val appVersion = BuildConfig.VERSION_NAME

    private val _uiState = MutableStateFlow(SearchUiState())

    fun upsertPriceAlertForOffer(offer: OfferResult, targetPrice: String, currency: String) {
        // A comma is read as a decimal point, so "12,50" parses as 12.5. Blank or non-numeric text
        // gives null, and zero or negative prices are refused before any request is made.
        val parsedTargetPrice = targetPrice.trim().replace(',', '.').toDoubleOrNull()
        if (parsedTargetPrice == null || parsedTargetPrice <= 0.0) {
            _uiState.update {
                val lang = it.settings.appLanguageCode
                it.copy(
                    errorMessage = trlf(lang, "Enter a valid alert price.")
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                val currentState = uiState.value
                // When this yields null, the coroutine ends here and no alert is sent.
                requireGoogleLinkedProfile(currentState) ?: return@launch
                // A blank currency falls back to "EUR". Both the query and the title come from the
                // offer title.
                repository.upsertPriceAlert(
                    baseUrl = currentState.settings.baseUrl,
                    apiKey = currentState.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    request = PriceAlertUpsertRequest(
                        title = offer.title,
                        itemUrl = offer.url,
                        source = offer.source,
                        query = offer.title,
                        targetPrice = parsedTargetPrice,
                        currency = currency.trim().ifBlank { "EUR" },
                        lastKnownPrice = offer.price,
                        lastKnownCurrency = offer.currency,
                        isActive = true,
                        sendAppNotification = true,
                    )
                )
                // The list is reloaded from the server after the write instead of being patched
                // locally.
                val loadedAlerts = loadPriceAlerts(currentState)
                _uiState.update {
                    it.copy(
                        priceAlerts = loadedAlerts,
                        isLoading = false,
                        infoMessage = trlf(it.settings.appLanguageCode, "Price alert saved for %s.", offer.title),
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    val lang = it.settings.appLanguageCode
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: trlf(lang, "Failed to save price alert.")
                    )
                }
            }
        }
    }

    fun deletePriceAlert(alertId: String) {
        val normalizedAlertId = alertId.trim()
        // A blank ID returns before the loading flag is set, so the state is left unchanged.
        if (normalizedAlertId.isBlank()) return

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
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
                val loadedAlerts = loadPriceAlerts(currentState)
                _uiState.update {
                    it.copy(
                        priceAlerts = loadedAlerts,
                        isLoading = false,
                        infoMessage = trlf(it.settings.appLanguageCode, "Price alert removed."),
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    val lang = it.settings.appLanguageCode
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: trlf(lang, "Failed to remove price alert.")
                    )
                }
            }
        }
    }

    fun refreshAppNotifications(limit: Int = 20) {
        // This does not touch isLoading or errorMessage, so a refresh never blocks or alters the
        // screen.
        viewModelScope.launch {
            try {
                val currentState = uiState.value
                // With notifications turned off, the list is cleared and no request is made.
                if (!currentState.settings.appNotificationsEnabled) {
                    _uiState.update { it.copy(appNotifications = emptyList()) }
                    return@launch
                }
                val profile = ensureShoppingProfile(currentState)
                val loadedNotifications = repository.getAppNotifications(
                    baseUrl = currentState.settings.baseUrl,
                    apiKey = currentState.settings.apiKey,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    limit = limit.coerceIn(1, 50),
                )
                _uiState.update {
                    it.copy(
                        shoppingProfile = profile,
                        appNotifications = mergePendingAppNotifications(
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
}
