/*
 * Draws the settings page as one scrolling column of sections, each a thin layer over
 * SearchUiState and the callbacks passed in. Fields and switches are controlled: they show the
 * state's value and hand each edit to a callback, so nothing changes on screen until the view
 * model's state does. The Google account block is delegated to AppSettingsGoogleSection, while
 * whether Google sign-in is offered is worked out here from the server's provider list and the
 * build's client id. Price alerts open their link and, when their offer is among the current
 * results, first report it as a result click.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The settings destination: server address and key, the app's toggles, the server checks, the
 * Google account and the active price alerts. It holds no settings of its own: every value is read
 * from [state] and every change goes out through a callback, so what is shown is what the view
 * model saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppSettingsScreen(
    state: SearchUiState,
    onBack: () -> Unit,
    onToggleExactOnly: (Boolean) -> Unit,
    onToggleShakeToClearBought: (Boolean) -> Unit,
    onToggleCheckedItemsPlacement: (Boolean) -> Unit,
    onToggleNotifications: (Boolean) -> Unit,
    onToggleReplaceMatchedItemName: (Boolean) -> Unit,
    onBaseUrlChange: (String) -> Unit,
    onApiKeyChange: (String) -> Unit,
    onRefreshHealth: () -> Unit,
    onRefreshAuthProviders: () -> Unit,
    onResetShoppingIdentity: (String) -> Unit,
    onExchangeAuthProviderToken: (AuthProvider, String) -> Unit,
    onOfferClick: (OfferResult, Int?) -> Unit,
    onDeleteAlert: (String) -> Unit,
) {
    // Used to open price alert links and handed to the Google section.
    val context = LocalContext.current
    // Tied to this screen's composition, so work launched in it is cancelled when the screen
    // leaves; only the Google section receives it.
    val scope = rememberCoroutineScope()
    // Remembered so the same host survives recomposition. The Scaffold shows its messages, and the
    // Google section is the part given it to post to.
    val snackbarHostState = remember { SnackbarHostState() }

    // The Google button needs the server's provider list, so it is loaded when the screen opens.
    LaunchedEffect(Unit) { onRefreshAuthProviders() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr("Settings", "Nastavitve")) },
                // Called inside a lambda: the class itself can't be handed over as the composable slot.
                navigationIcon = { BackIconButton(onBack)() },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SettingsSectionTitle(tr("Server", "Strežnik"))
            // Each keystroke goes straight to onBaseUrlChange. If the view model does not store
            // the text, the field keeps showing the old value.
            OutlinedTextField(
                value = state.settings.baseUrl,
                onValueChange = onBaseUrlChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Base URL", "Osnovni URL")) },
                singleLine = true,
            )
            OutlinedTextField(
                value = state.settings.apiKey,
                onValueChange = onApiKeyChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("API key", "API ključ")) },
                singleLine = true,
            )
            OutlinedButton(
                onClick = onRefreshHealth,
                modifier = Modifier.fillMaxWidth().height(50.dp),
            ) {
                Text(tr("Check server health", "Preveri delovanje strežnika"))
            }
            // "Health: ok" or "Health check failed: ..." from the last check.
            state.statusMessage?.let { message ->
                Text(message, style = MaterialTheme.typography.bodySmall)
            }

            HorizontalDivider()
            SettingsSectionTitle(tr("Options", "Možnosti"))
            // Each switch shows the saved setting and reports the new value. Like the text fields,
            // it moves only when the state does.
            SettingsSwitchRow(
                label = tr("Exact barcode matches only", "Samo natančna ujemanja črtne kode"),
                checked = state.settings.exactBarcodeOnly,
                onCheckedChange = onToggleExactOnly,
            )
            SettingsSwitchRow(
                label = tr("Shake to clear bought items", "Stresi za odstranitev kupljenih"),
                checked = state.settings.shakeToClearBought,
                onCheckedChange = onToggleShakeToClearBought,
            )
            SettingsSwitchRow(
                label = tr("Move checked items to the bottom", "Označene izdelke premakni na dno"),
                checked = state.settings.moveCheckedItemsToBottom,
                onCheckedChange = onToggleCheckedItemsPlacement,
            )
            SettingsSwitchRow(
                label = tr("App notifications", "Obvestila aplikacije"),
                checked = state.settings.appNotificationsEnabled,
                onCheckedChange = onToggleNotifications,
            )
            SettingsSwitchRow(
                label = tr(
                    "Replace matched item names by default",
                    "Privzeto zamenjaj imena ujemajočih se izdelkov",
                ),
                checked = state.settings.replaceMatchedItemNameByDefault,
                onCheckedChange = onToggleReplaceMatchedItemName,
            )

            HorizontalDivider()
            SettingsSectionTitle(tr("Account", "Račun"))
            // Disabled while providers load, so this button cannot start a second request on top
            // of a running one; the spinner below marks the same period.
            OutlinedButton(
                onClick = onRefreshAuthProviders,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !state.isLoadingAuthProviders,
            ) {
                Text(tr("Refresh sign-in providers", "Osveži ponudnike prijave"))
            }
            if (state.isLoadingAuthProviders) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            state.authError?.let { message ->
                Text(
                    message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Linked means the profile carries Google among its providers, in any letter case, as
            // the view model decides it for the lists.
            val googleLinked = state.shoppingProfile?.linkedProviders.orEmpty()
                .any { it.equals(AuthProvider.GOOGLE.apiValue, ignoreCase = true) }
            // The server side counts only when a provider entry named Google, in any letter case,
            // is both enabled and configured. An entry that is enabled but not configured does not
            // count.
            val googleServerConfigured = state.authProviders.any {
                it.provider.equals(AuthProvider.GOOGLE.apiValue, ignoreCase = true) &&
                    it.enabled && it.configured
            }
            // The build side needs a non-blank web client id. With a blank one, the combined flag
            // below is false even when the server is ready.
            val googleBuildConfigured = BuildConfig.GOOGLE_WEB_CLIENT_ID.isNotBlank()
            // Both halves are passed separately as well as combined. For example, a ready server
            // with a blank client id gives googleServerConfigured true, googleBuildConfigured
            // false and googleConfigured false.
            with(
                AppSettingsGoogleSection(
                    googleLinked = googleLinked,
                    state = state,
                    googleConfigured = googleServerConfigured && googleBuildConfigured,
                    googleServerConfigured = googleServerConfigured,
                    googleBuildConfigured = googleBuildConfigured,
                    scope = scope,
                    context = context,
                    onResetShoppingIdentity = onResetShoppingIdentity,
                    onExchangeAuthProviderToken = onExchangeAuthProviderToken,
                    snackbarHostState = snackbarHostState,
                )
            ) {
                // Content is a member of AppSettingsGoogleSection, called with that section as
                // receiver.
                Content()
            }

            HorizontalDivider()
            SettingsSectionTitle(tr("Price alerts", "Cenovna opozorila"))
            // The hint appears only when there are no alerts; in that case the loop below draws
            // nothing.
            if (state.activePriceAlerts.isEmpty()) {
                Text(
                    tr(
                        "Price alerts from store offers will show up here.",
                        "Cenovna opozorila iz ponudb trgovin se bodo prikazala tukaj.",
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            state.activePriceAlerts.forEach { alert ->
                // An alert whose offer is among the current results counts as a click on that
                // result, at its 1-based rank, before its link opens.
                val offerIndex = state.offers.indexOfFirst { it.url == alert.offerUrl }
                // The link prefers the URL where the offer was last seen and falls back to the URL
                // the alert was made for. The action is built even when both are null, but the
                // Open button below is then hidden.
                val openLink = OpenPriceAlertLinkAction(alert.lastSeenOfferUrl ?: alert.offerUrl, context)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f lets the name and threshold take the width left over, keeping the
                    // buttons at the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(alert.itemNameSnapshot, style = MaterialTheme.typography.titleSmall)
                        // Shows the alert's threshold price in its currency, not the current offer
                        // price.
                        Text(
                            formatPrice(alert.thresholdPrice, alert.currency),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // With no match in the current results, offerIndex is -1, so the click only
                    // opens the link. A match at index 0 reports rank 1 first.
                    if (alert.lastSeenOfferUrl != null || alert.offerUrl != null) {
                        TextButton(
                            onClick = {
                                if (offerIndex >= 0) onOfferClick(state.offers[offerIndex], offerIndex + 1)
                                openLink()
                            },
                        ) {
                            Text(tr("Open", "Odpri"))
                        }
                    }
                    // Removal goes through onDeleteAlert; the row stays until the alert leaves
                    // state.activePriceAlerts.
                    TextButton(onClick = RemovePriceAlertAction(onDeleteAlert, alert)) {
                        Text(tr("Remove", "Odstrani"))
                    }
                }
            }
        }
    }
}

/**
 * Shared heading style for every section on this screen.
 */
@Composable
private fun SettingsSectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

/**
 * Only the Switch reacts to touches; the label beside it is plain text, so tapping it changes
 * nothing.
 */
@Composable
private fun SettingsSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets a long label wrap in the leftover width instead of pushing the switch off
        // the row.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
