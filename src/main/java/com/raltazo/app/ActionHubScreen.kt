/*
 * Builds the home screen from a SearchUiState and returns every user action to the caller through
 * callbacks, so the screen never changes lists, alerts, stores or settings itself. The screen's
 * own UI state lives in remembered holders: open menus, which dialog is showing, the id a dialog
 * works on, and typed text. The Scaffold draws a scrolling column of sections: search tiles,
 * stores, shopping lists, price alerts and feedback. The dialogs are drawn after the Scaffold.
 * Each one is composed only while its holder is set, and closes by clearing that holder, usually
 * right after it calls its callback. Helpers below rebuild an OfferResult from an alert, pick list
 * colours, and draw the tiles, pills, alert cards and the store picker.
 */
package com.raltazo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The home screen: search entries, store summary and picker, shopping lists with pending invites,
 * price alerts and the feedback form. Callbacks are taken by position from ActionHubRoute, so their
 * order must stay as it is.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ActionHubScreen(
    state: SearchUiState,
    onOpenTextSearch: () -> Unit,
    onOpenBarcodeSearch: () -> Unit,
    onOpenPhotoSearch: () -> Unit,
    onOpenList: (String) -> Unit,
    onCreateList: (String, String?, String?) -> Unit,
    onUpdateList: (String, String, String?) -> Unit,
    onDeleteList: (String) -> Unit,
    onSavePriceAlert: (OfferResult, String, String) -> Unit,
    onRemovePriceAlert: (String) -> Unit,
    onLoadSuggestions: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onAddAlertToList: (String, OfferResult, String, String, String, String) -> Unit,
    onRefreshLists: () -> Unit,
    onShareList: (String, String) -> Unit,
    onJoinShoppingList: (String) -> Unit,
    onAcceptPendingInvite: (String) -> Unit,
    onDeclinePendingInvite: (String) -> Unit,
    onSubmitFeedback: (String, String) -> Unit,
    onDismissFeedbackMessage: () -> Unit,
    onAppLanguageChanged: (String) -> Unit,
    onApplyStoreSelection: (List<String>) -> Unit,
    onRefreshAuthProviders: () -> Unit,
    onResetShoppingIdentity: (String) -> Unit,
    onExchangeAuthProviderToken: (AuthProvider, String) -> Unit,
    onCreateListAndAddAlert: (String, OfferResult, String, String, String, String) -> Unit,
) {
    // The context is passed to the Google sign-in, account-switch and sign-out actions. The
    // coroutine scope goes to those actions and to the invite action, so they can start work from
    // a click handler.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The snackbar host state is remembered so that one instance outlives recomposition. The
    // Scaffold's SnackbarHost, the start-up effect and the sign-in and invite actions all share
    // it, so their messages show in the same place.
    val snackbarHostState = remember { SnackbarHostState() }
    // The current app language is read from the composition local only to hand it to the invite
    // action.
    val appLanguage = LocalAppLanguage.current
    // Lists, invites and alerts need a Google-linked profile; the match ignores case like the view
    // model's.
    val googleLinked = state.shoppingProfile?.linkedProviders
        ?.any { it.equals(AuthProvider.GOOGLE.apiValue, ignoreCase = true) } == true

    // Every holder below is kept with plain remember. It lives as long as this screen stays in the
    // composition, and it does not survive the activity being recreated the way rememberSaveable
    // would.
    val showLanguageMenu = remember(calculation = ShowLanguageMenuState)
    // Set to true when the store picker should open. The StorePickerDialog call at the end of this
    // function is composed only while it holds true.
    val showStorePicker = remember { mutableStateOf(false) }
    // The country and store-type filters, and the selected-only switch, are held here and not
    // inside StorePickerDialog. The dialog leaves the composition each time it closes, so keeping
    // these holders out here is what keeps the filters the same when it reopens.
    val selectedCountryCodes = remember(calculation = SelectedCountryCodesState)
    val selectedStoreKinds = remember(calculation = SelectedStoreKindsState)
    val showCountryFilterMenu = remember(calculation = ShowCountryFilterMenuState)
    val showStoreTypeFilterMenu = remember { mutableStateOf(false) }
    val showOnlySelectedStores = remember(calculation = ShowOnlySelectedStoresState)

    // Whether the overflow menu of the Shopping lists section is expanded.
    val showListsMenu = remember { mutableStateOf(false) }
    val showCreateListDialog = remember(calculation = ShowCreateListDialogState)
    // Text of the create-list dialog. It is reset only after a list is created. Cancelling just
    // hides the dialog, so the next time it opens the field shows the text typed before.
    val newListName = remember(calculation = NewListNameDefault)
    // The list being renamed. The rename dialog below is shown whenever this holds a non-null id.
    val editingListId = remember(calculation = EditingListIdState)
    // A list waiting for the user to confirm its deletion. Its name is kept next to the id so the
    // confirmation text can show it without looking the list up again.
    val pendingDeleteListId = remember(calculation = PendingDeleteListIdState)
    val pendingDeleteListName = remember(calculation = PendingDeleteListNameState)
    // These holders go down to ActionHubColumnContent together with the other list holders. The
    // dialogs at the end of this function read the same holders.
    val expandedListMenuId = remember(calculation = ExpandedListMenuIdState())
    // The list the email invite is for. Its value goes straight to onShareList when the invite
    // dialog is confirmed.
    val inviteListId = remember(calculation = InviteListIdState())
    val showInviteDialog = remember(calculation = ShowInviteDialogState())
    val showPendingInvitesDialog = remember(calculation = ShowPendingInvitesDialogState)
    // Text of the invite-code field in the pending-invites dialog.
    val manualInviteCode = remember(calculation = ManualInviteCodeState)
    // This holder goes to both the lists content and the price-alerts section, so either one can
    // ask the user to sign in through the same dialog.
    val showListsSignInDialog = remember(calculation = ShowListsSignInDialogState)

    // Alert ids for the edit and add-to-list dialogs. Each id is looked up in activePriceAlerts
    // again on every composition, so the dialog always works on the current alert data.
    val editAlertId = remember(calculation = EditAlertIdState)
    val addToListAlertId = remember(calculation = AddToListAlertIdState)

    // The feedback holders live here and not in the form. Because of that, collapsing the form
    // keeps the email and message typed so far.
    val feedbackExpanded = remember(calculation = FeedbackExpandedState)
    val feedbackEmail = remember(calculation = FeedbackEmailState)
    val feedbackMessage = remember(calculation = FeedbackMessageState)

    // Coming back from the photo flow with no image in the form: a rejected image leaves an error,
    // otherwise nothing was captured.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once, when the screen enters the composition. It reads the
        // state as it is then and ignores later changes. For example, with queryType IMAGE, no
        // imageBase64 and an error set, the failure snackbar shows. With no error, the no-image
        // snackbar shows. Any other query type shows nothing.
        if (state.form.queryType == QueryType.IMAGE && state.form.imageBase64 == null) {
            if (state.error != null) {
                HomeScreenProcessFailSnackbar(snackbarHostState)()
            } else {
                HomeScreenNoImageSnackbar(snackbarHostState)()
            }
        }
    }

    val languages = availableLanguages()
    val selectedLanguage = languages.firstOrNull { it.code == state.settings.appLanguageCode }
        ?: AppLanguageOption(
            code = state.settings.appLanguageCode,
            flag = "",
            nativeName = languageLabel(state.settings.appLanguageCode),
            englishName = state.settings.appLanguageCode,
        )

    // The Scaffold padding is applied before verticalScroll, so the content starts below the top
    // bar. The 16/12 dp padding is applied after it, so that spacing scrolls along with the
    // sections.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("RaltaZo", fontWeight = FontWeight.SemiBold) },
                actions = {
                    ActionHubTopBarActions(
                        onSettingsClick = onOpenSettings,
                        showLanguageMenu = showLanguageMenu,
                        selectedLanguage = selectedLanguage,
                        availableLanguages = languages,
                        onAppLanguageChanged = onAppLanguageChanged,
                    )
                },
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
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Search entries
            val tiles = listOf(
                HomeActionTile(
                    title = tr("Search by text", "Iskanje z besedilom"),
                    subtitle = tr("Type what you are looking for.", "Vpiši, kaj iščeš."),
                    icon = Icons.Filled.Search,
                    accent = MaterialTheme.colorScheme.primary,
                    onClick = onOpenTextSearch,
                ),
                HomeActionTile(
                    title = tr("Scan a barcode", "Skeniraj črtno kodo"),
                    subtitle = tr("Enter or scan the code on the package.", "Vpiši ali skeniraj kodo na embalaži."),
                    titleInfoMessage = if (state.settings.exactBarcodeOnly) {
                        // The extra line under the barcode tile appears only when the
                        // exactBarcodeOnly setting is on. Otherwise the tile gets null and draws
                        // no third line.
                        tr("Exact barcode matches only", "Samo natančna ujemanja črtne kode")
                    } else {
                        null
                    },
                    icon = Icons.Filled.QrCodeScanner,
                    accent = MaterialTheme.colorScheme.secondary,
                    onClick = onOpenBarcodeSearch,
                ),
                HomeActionTile(
                    title = tr("Search by photo", "Iskanje s fotografijo"),
                    subtitle = tr("Take a photo of the product.", "Fotografiraj izdelek."),
                    icon = Icons.Filled.PhotoCamera,
                    accent = MaterialTheme.colorScheme.tertiary,
                    onClick = onOpenPhotoSearch,
                ),
            )
            // The tiles are drawn in list order: text search, barcode, photo. Each one calls its
            // own open callback.
            tiles.forEach { tile -> HomeActionTileCard(tile) }

            // Stores
            SectionCard(
                title = tr("Stores", "Trgovine"),
                subtitle = tr("Searches run over the stores you pick.", "Iskanja zajamejo trgovine, ki jih izbereš."),
            ) {
                // The spinner shows only while the catalog is loading and no store has arrived
                // yet. A reload over stores that are already loaded shows the summary without a
                // spinner.
                if (state.isLoadingStoreCatalog && state.availableStores.isEmpty()) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
                // The summary receives the selection as a set together with the picker's holder.
                // The StorePickerDialog at the end of this function appears whenever that holder
                // becomes true.
                ActionHubStoreSummary(
                    selectedStoreIds = state.form.selectedSourceIds.toSet(),
                    availableStores = state.availableStores,
                    showStorePicker = showStorePicker,
                    state = state,
                )
            }

            // Shopping lists
            SectionCard(title = tr("Shopping lists", "Nakupovalni seznami"), subtitle = null) {
                // The description takes the leftover width through weight(1f), which keeps the
                // menu button at the end of the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (googleLinked) {
                            tr("Shared lists, invites and their totals.", "Skupni seznami, povabila in njihovi zneski.")
                        } else {
                            tr("Sign in with Google to use lists.", "Za uporabo seznamov se prijavi z Googlom.")
                        },
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Box {
                        // The button and its menu share a Box, so the DropdownMenu is anchored to
                        // the button.
                        IconButton(onClick = OpenMenuAction(showListsMenu)) {
                            Icon(Icons.Filled.MoreVert, contentDescription = tr("Lists menu", "Meni seznamov"))
                        }
                        DropdownMenu(
                            expanded = showListsMenu.value,
                            onDismissRequest = CloseMenuAction(showListsMenu),
                        ) {
                            // The action is built on each composition from googleLinked and both
                            // callbacks. The Refresh item closes the menu first and then calls it.
                            val refreshOrAuth = RefreshOrAuthAction(googleLinked, onRefreshLists, onRefreshAuthProviders)
                            DropdownMenuItem(
                                text = { Text(tr("Refresh", "Osveži")) },
                                onClick = {
                                    showListsMenu.value = false
                                    refreshOrAuth()
                                },
                            )
                            // A linked profile gets four items: Refresh, Invite by email, Switch
                            // Google account and Sign out. Without a link there are only two:
                            // Refresh and Sign in with Google.
                            if (googleLinked) {
                                DropdownMenuItem(
                                    text = { Text(tr("Invite by email", "Povabi po e-pošti")) },
                                    onClick = InviteListAction(
                                        state, scope, showListsMenu, snackbarHostState, appLanguage,
                                        inviteListId, showInviteDialog,
                                    ),
                                )
                                DropdownMenuItem(
                                    text = { Text(tr("Switch Google account", "Zamenjaj Google račun")) },
                                    onClick = SignInGoogleAction(
                                        scope, showListsMenu, context, onResetShoppingIdentity,
                                        onExchangeAuthProviderToken, snackbarHostState,
                                    ),
                                )
                                DropdownMenuItem(
                                    text = { Text(tr("Sign out", "Odjava")) },
                                    onClick = SignOutListsAction(scope, showListsMenu, context, onResetShoppingIdentity),
                                )
                            } else {
                                // The sign-in action receives showListsMenu as the holder it
                                // hides, the same way the sign-in dialog below hands it
                                // showListsSignInDialog.
                                DropdownMenuItem(
                                    text = { Text(tr("Sign in with Google", "Prijava z Googlom")) },
                                    onClick = GoogleSignInAction(
                                        scope, showListsMenu, context, onExchangeAuthProviderToken, snackbarHostState,
                                    ),
                                )
                            }
                        }
                    }
                }
                // ActionHubColumnContent returns a value that is called at once with this content
                // lambda's receiver. The pending-invite count is passed separately from the whole
                // state.
                ActionHubColumnContent(
                    pendingInviteCount = state.incomingPendingInvites.size,
                    state = state,
                    googleLinked = googleLinked,
                    showCreateListDialog = showCreateListDialog,
                    showListsSignInDialog = showListsSignInDialog,
                    showPendingInvitesDialog = showPendingInvitesDialog,
                    onOpenList = onOpenList,
                    editingListId = editingListId,
                    pendingDeleteListId = pendingDeleteListId,
                    pendingDeleteListName = pendingDeleteListName,
                    expandedListMenuId = expandedListMenuId,
                    inviteListId = inviteListId,
                    showInviteDialog = showInviteDialog,
                )(this)
                // The notice comes first, then an error. shoppingListError is preferred, and
                // state.error is used when it is null. For example, with no list error and a
                // general error set, that general error also shows here in the error colour.
                state.shoppingListNotice?.let { notice ->
                    Text(notice, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
                (state.shoppingListError ?: state.error)?.let { error ->
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Price alerts
            SectionCard(title = tr("Price alerts", "Cenovna opozorila"), subtitle = null) {
                // The alerts section receives the edit, add-to-list and sign-in holders. The alert
                // dialogs at the end of this function react to whatever ids it puts in them.
                PriceAlertsSection(
                    state = state,
                    editAlertId = editAlertId,
                    googleLinked = googleLinked,
                    onLoadSuggestions = onLoadSuggestions,
                    addToListAlertId = addToListAlertId,
                    showListsSignInDialog = showListsSignInDialog,
                    onRemovePriceAlert = onRemovePriceAlert,
                )
            }

            // Feedback
            SectionCard(title = tr("Feedback", "Povratne informacije"), subtitle = null) {
                // The arrow icon and the button text both change with feedbackExpanded. Tapping
                // the button flips it.
                TextButton(onClick = ToggleFeedbackExpanded(feedbackExpanded)) {
                    Icon(
                        if (feedbackExpanded.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        contentDescription = null,
                    )
                    Text(
                        if (feedbackExpanded.value) {
                            tr("Hide feedback form", "Skrij obrazec")
                        } else {
                            tr("Send us feedback", "Pošlji nam povratne informacije")
                        },
                    )
                }
                if (feedbackExpanded.value) {
                    // The form gets the email and message holders from above and calls
                    // onSubmitFeedback. It is composed only while the section is expanded.
                    FeedbackFormContent(feedbackEmail, feedbackMessage, state, onSubmitFeedback)()
                }
                // The notice and error are copied into locals so the null checks below hold for
                // the values that are shown. If both are set, the error wins: its text is shown in
                // the error colour and the notice stays hidden until the error is gone.
                val feedbackNotice = state.feedbackNotice
                val feedbackError = state.feedbackError
                if (feedbackNotice != null || feedbackError != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = feedbackError ?: feedbackNotice.orEmpty(),
                            modifier = Modifier.weight(1f),
                            color = if (feedbackError != null) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.primary
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Dismiss only calls the callback. The message row goes away once the
                        // caller clears both the notice and the error in the state.
                        TextButton(onClick = onDismissFeedbackMessage) {
                            Text(tr("Dismiss", "Zapri"))
                        }
                    }
                }
            }
        }
    }

    // The dialogs below sit outside the Scaffold. Each is composed only while its holder is set.
    // When one closes it leaves the composition, so any state it remembers inside itself starts
    // fresh the next time it opens.
    if (showStorePicker.value) {
        StorePickerDialog(
            state = state,
            showStorePicker = showStorePicker,
            selectedCountryCodes = selectedCountryCodes,
            selectedStoreKinds = selectedStoreKinds,
            showCountryFilterMenu = showCountryFilterMenu,
            showStoreTypeFilterMenu = showStoreTypeFilterMenu,
            showOnlySelectedStores = showOnlySelectedStores,
            onApplyStoreSelection = onApplyStoreSelection,
        )
    }

    // Creating a list passes the typed name with null for the other two arguments. It then clears
    // the name and hides the dialog. Confirm stays disabled while lists are loading.
    if (showCreateListDialog.value) {
        ListNameDialog(
            title = tr("New list", "Nov seznam"),
            name = newListName,
            confirmLabel = tr("Create", "Ustvari"),
            confirmEnabled = !state.isLoadingShoppingLists,
            onConfirm = {
                onCreateList(newListName.value, null, null)
                newListName.value = ""
                showCreateListDialog.value = false
            },
            onDismiss = { showCreateListDialog.value = false },
        )
    }

    // remember(listId) fills the field once per list id, so later updates to the list do not
    // overwrite what the user types. If the id is no longer in shoppingLists, the field starts
    // empty and onUpdateList gets a null colour.
    editingListId.value?.let { listId ->
        val list = state.shoppingLists.firstOrNull { it.listId == listId }
        val listName = remember(listId) { mutableStateOf(list?.name.orEmpty()) }
        ListNameDialog(
            title = tr("Rename list", "Preimenuj seznam"),
            name = listName,
            confirmLabel = tr("Save", "Shrani"),
            confirmEnabled = !state.isLoadingShoppingLists,
            onConfirm = {
                onUpdateList(listId, listName.value, list?.color)
                editingListId.value = null
            },
            onDismiss = { editingListId.value = null },
        )
    }

    // The dialog is shown while a delete is pending. Dismissing, confirming and cancelling all
    // receive both the id holder and the name holder.
    if (pendingDeleteListId.value != null) {
        AlertDialog(
            onDismissRequest = ClearPendingDeleteList(pendingDeleteListId, pendingDeleteListName),
            title = { Text(tr("Delete list?", "Izbrišem seznam?")) },
            text = {
                Text(trf("\"%s\" and its items will be deleted for everyone.", pendingDeleteListName.value))
            },
            confirmButton = {
                Button(onClick = DeleteShoppingListAction(onDeleteList, pendingDeleteListId, pendingDeleteListName)) {
                    Text(tr("Delete", "Izbriši"))
                }
            },
            dismissButton = {
                TextButton(onClick = CancelDeleteListAction(pendingDeleteListId, pendingDeleteListName)) {
                    Text(tr("Cancel", "Prekliči"))
                }
            },
        )
    }

    // The title's list name is null when inviteListId matches no loaded list. onShareList still
    // gets the id and the typed email. The dialog hides right after onShareList is called.
    if (showInviteDialog.value) {
        ShareListEmailDialog(
            onDismiss = { showInviteDialog.value = false },
            onConfirm = { email ->
                onShareList(inviteListId.value, email)
                showInviteDialog.value = false
            },
            listName = state.shoppingLists.firstOrNull { it.listId == inviteListId.value }?.name,
            enabled = !state.isLoadingShoppingLists,
        )
    }

    // The dialog body is capped at 480 dp and scrolls, so a long invite list cannot push the
    // buttons off the screen.
    if (showPendingInvitesDialog.value) {
        AlertDialog(
            onDismissRequest = HidePendingInvitesDialog(showPendingInvitesDialog),
            title = { Text(tr("Pending invites", "Povabila v čakanju")) },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // With no invites, a short note appears. The code field below still shows, so
                    // the user can join with a code either way.
                    if (state.incomingPendingInvites.isEmpty()) {
                        Text(
                            tr("No pending invites right now.", "Trenutno ni čakajočih povabil."),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    state.incomingPendingInvites.forEach { invite ->
                        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                            PendingInviteContent(
                                invite = invite,
                                onDeclinePendingInvite = onDeclinePendingInvite,
                                state = state,
                                onAcceptPendingInvite = onAcceptPendingInvite,
                            )
                        }
                    }
                    // Join is enabled only when the code is not blank and lists are not loading.
                    // Its action receives the join callback, the code holder and the dialog
                    // holder.
                    Text(tr("Have an invite code?", "Imaš kodo povabila?"), style = MaterialTheme.typography.titleSmall)
                    // The change handler is remembered per holder, so one handler instance is kept
                    // across recompositions.
                    OutlinedTextField(
                        value = manualInviteCode.value,
                        onValueChange = remember(manualInviteCode) { LimitManualInviteCode(manualInviteCode) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(tr("Invite code", "Koda povabila")) },
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = JoinManualInviteAction(onJoinShoppingList, manualInviteCode, showPendingInvitesDialog),
                    enabled = manualInviteCode.value.isNotBlank() && !state.isLoadingShoppingLists,
                ) {
                    Text(tr("Join", "Pridruži se"))
                }
            },
            dismissButton = {
                TextButton(onClick = HidePendingInvitesDialog(showPendingInvitesDialog)) {
                    Text(tr("Close", "Zapri"))
                }
            },
        )
    }

    // This dialog can be opened by both the lists content and the alerts section. "Not now" and an
    // outside tap only hide it.
    if (showListsSignInDialog.value) {
        AlertDialog(
            onDismissRequest = { showListsSignInDialog.value = false },
            title = { Text(tr("Sign in to use lists", "Prijava za uporabo seznamov")) },
            text = {
                Text(
                    tr(
                        "Shared lists, invites and price alerts need a Google account.",
                        "Skupni seznami, povabila in cenovna opozorila potrebujejo Google račun.",
                    ),
                )
            },
            confirmButton = {
                // The action hides this dialog first, then runs the sign-in.
                Button(
                    onClick = GoogleSignInAction(
                        scope, showListsSignInDialog, context, onExchangeAuthProviderToken, snackbarHostState,
                    ),
                ) {
                    Text(tr("Sign in with Google", "Prijava z Googlom"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showListsSignInDialog.value = false }) {
                    Text(tr("Not now", "Ne zdaj"))
                }
            },
        )
    }

    // If the alert being edited is no longer active, for example because it was removed, the
    // holder is cleared during composition. The next pass then draws no dialog.
    editAlertId.value?.let { alertId ->
        val alert = state.activePriceAlerts.firstOrNull { it.alertId == alertId }
        if (alert == null) {
            editAlertId.value = null
        } else {
            // Saving rebuilds the offer and passes the alert's own currency, not its last-seen
            // currency, together with the new target price. It then clears the holder.
            OfferPriceAlertDialog(
                offer = alert.toAlertOffer(),
                existingAlert = alert,
                onSave = { targetPrice ->
                    onSavePriceAlert(alert.toAlertOffer(), targetPrice, alert.currency)
                    editAlertId.value = null
                },
                onDismiss = { editAlertId.value = null },
            )
        }
    }

    // Same lookup as the edit dialog. A stale id clears itself, and no dialog is drawn for it.
    addToListAlertId.value?.let { alertId ->
        val alert = state.activePriceAlerts.firstOrNull { it.alertId == alertId }
        if (alert == null) {
            addToListAlertId.value = null
        } else {
            // The offer is built once per composition, so adding to an existing list and creating
            // a new list both pass the same instance. The default store is the source's display
            // name, or empty when the alert has no source.
            val offer = alert.toAlertOffer()
            // The same dialog the results use for an offer; the suggestions were loaded for the
            // alert's item name when "Add to list" was tapped.
            AddOfferToListDialog(
                offer = offer,
                defaultStore = alert.sourceId?.let { state.viewModelSourceDisplayName(it) }.orEmpty(),
                lists = state.shoppingLists,
                suggestions = state.shoppingListItemSuggestions,
                onAddToExisting = { listId, itemName, quantity, unit, store ->
                    onAddAlertToList(listId, offer, itemName, quantity, unit, store)
                    addToListAlertId.value = null
                },
                onCreateAndAdd = { listName, itemName, quantity, unit, store ->
                    onCreateListAndAddAlert(listName, offer, itemName, quantity, unit, store)
                    addToListAlertId.value = null
                },
                onDismiss = { addToListAlertId.value = null },
            )
        }
    }
}

/**
 * The offer a price alert watches, rebuilt from the alert's snapshot, so the view model's offer
 * calls can save or add it again.
 */
private fun ShoppingPriceAlertSummary.toAlertOffer(): OfferResult = OfferResult(
    source = sourceId.orEmpty(),
    url = offerUrl ?: lastSeenOfferUrl.orEmpty(),
    title = itemNameSnapshot,
    condition = ConditionMode.ANY.apiValue,
    price = lastSeenPrice ?: thresholdPrice,
    currency = lastSeenCurrency ?: currency,
    matchType = "",
    matchConfidence = 0.0,
)

/** Asks for a list's name, capped by NewListNameLimitHandler: the create and rename dialogs. */
@Composable
private fun ListNameDialog(
    title: String,
    name: MutableState<String>,
    confirmLabel: String,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The field's change handler is remembered per holder. Confirm is enabled only for a name that
    // is not blank and while confirmEnabled holds. For example, a name of two spaces keeps it
    // disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = remember(name) { NewListNameLimitHandler(name) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("List name", "Ime seznama")) },
                singleLine = true,
            )
        },
        confirmButton = {
            Button(onClick = onConfirm, enabled = name.value.isNotBlank() && confirmEnabled) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr("Cancel", "Prekliči"))
            }
        },
    )
}

/**
 * Draws one home tile as a card that can be tapped as a whole. The accent colour tints the
 * background at 8% alpha and the border at 22%, and also colours the icon and the title. A blank
 * subtitle is left out. The info line appears only when it is non-null.
 */
@Composable
private fun HomeActionTileCard(tile: HomeActionTile) {
    Card(
        onClick = tile.onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = tile.accent.copy(alpha = 0.08f)),
        border = BorderStroke(1.dp, tile.accent.copy(alpha = 0.22f)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(tile.icon, contentDescription = null, tint = tile.accent, modifier = Modifier.size(28.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(tile.title, style = MaterialTheme.typography.titleMedium, color = tile.accent)
                if (tile.subtitle.isNotBlank()) {
                    Text(tile.subtitle, style = MaterialTheme.typography.bodySmall)
                }
                tile.titleInfoMessage?.let { info ->
                    Text(info, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * A label and value in a rounded pill. highlighted tints it with the primary colour; prominent
 * shows the value larger.
 */
@Composable
internal fun MetricPill(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    prominent: Boolean = false,
) {
    // RoundedCornerShape(50) rounds each corner by half the height, which gives the pill its round
    // ends. The background is drawn before the padding, so the colour also fills the padded area.
    val container = if (highlighted) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    Column(
        modifier = modifier
            .background(container, RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            value,
            style = if (prominent) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Blank parts are filtered out before joining, so a missing flag leaves no leading space. A blank
 * flag with the code "sl" shows "SL".
 */
@Composable
internal fun LanguageButtonLabel(language: AppLanguageOption) {
    Text(listOf(language.flag, language.code.uppercase()).filter { it.isNotBlank() }.joinToString(" "))
}

/**
 * Built like the button label, but the menu entry shows the native name after the flag, not the
 * upper-cased code.
 */
@Composable
internal fun DropdownLanguageItemText(language: AppLanguageOption) {
    Text(listOf(language.flag, language.nativeName).filter { it.isNotBlank() }.joinToString(" "))
}

/**
 * The content description is translated, so screen readers announce the icon in the app language.
 */
@Composable
internal fun SettingsIcon() {
    Icon(Icons.Filled.Settings, contentDescription = tr("Settings", "Nastavitve"))
}

/** A list's colour from its "#RRGGBB" value, or the default accent when it has none or a bad one. */
internal fun listAccentColor(color: String?): Color =
    color?.trim()?.takeIf { it.isNotBlank() }
        ?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
        ?: Color(0xFF2E7D5B)

/** The light background a list card takes from its accent colour. */
internal fun listTintColor(accent: Color): Color = accent.copy(alpha = 0.08f)

/**
 * One price alert: item, alert price and the last price seen. Tapping the card opens the offer's
 * link.
 */
@Composable
internal fun CompactPriceAlertCard(
    alert: ShoppingPriceAlertSummary,
    state: SearchUiState,
    onEdit: () -> Unit,
    onAddToList: () -> Unit,
    onRemove: () -> Unit,
) {
    // The context is used only by the card's action that opens the offer link.
    val context = LocalContext.current
    // Only a currentState of "triggered", in any letter case, counts as reached. Any other value
    // leaves the card in its normal colours.
    val triggered = alert.currentState.equals("triggered", ignoreCase = true)
    // The tap opens lastSeenOfferUrl when it is set and offerUrl otherwise. toAlertOffer picks
    // them the other way round, offerUrl first.
    OutlinedCard(
        onClick = OpenPriceAlertLinkAction(alert.lastSeenOfferUrl ?: alert.offerUrl, context),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(alert.itemNameSnapshot, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(
                trf("Alert at %s", formatPrice(alert.thresholdPrice, alert.currency)),
                style = MaterialTheme.typography.bodySmall,
            )
            // The last-seen line appears only once a price has been seen. Its currency falls back
            // to the alert's own currency. It is tinted primary only when the alert has triggered.
            alert.lastSeenPrice?.let { price ->
                Text(
                    trf("Last seen: %s", formatPrice(price, alert.lastSeenCurrency ?: alert.currency)),
                    color = if (triggered) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The store name is shown only for a source id that is not blank, resolved through the
            // state's display-name lookup.
            alert.sourceId?.takeIf { it.isNotBlank() }?.let { source ->
                Text(
                    state.viewModelSourceDisplayName(source),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // A triggered alert gets an extra "Price reached" label below the prices.
            if (triggered) {
                Text(
                    tr("Price reached", "Cena dosežena"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The three buttons run their own callbacks: edit, add to list and remove. Each
            // callback sets a holder or calls back from the screen that owns this card.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onEdit) { Text(tr("Edit", "Uredi")) }
                TextButton(onClick = onAddToList) { Text(tr("Add to list", "Dodaj na seznam")) }
                TextButton(onClick = onRemove) { Text(tr("Remove", "Odstrani")) }
            }
        }
    }
}

/**
 * The store picker. Choices are made on a pending copy of the form's selection and reach the form
 * only on Apply; the filters and the selected-only view stay as they were when it reopens.
 */
@Composable
private fun StorePickerDialog(
    state: SearchUiState,
    showStorePicker: MutableState<Boolean>,
    selectedCountryCodes: MutableState<List<String>>,
    selectedStoreKinds: MutableState<List<String>>,
    showCountryFilterMenu: MutableState<Boolean>,
    showStoreTypeFilterMenu: MutableState<Boolean>,
    showOnlySelectedStores: MutableState<Boolean>,
    onApplyStoreSelection: (List<String>) -> Unit,
) {
    // The pending selection starts as a copy of the form's selection when the dialog enters the
    // composition. Closing removes the dialog, so each opening starts again from the form, and
    // Cancel discards any toggling.
    val pendingSelectedSourceIds = remember { mutableStateOf(state.form.selectedSourceIds) }
    // The search text is also remembered inside the dialog, so it starts empty each time the
    // picker opens.
    val storeQuery = remember { mutableStateOf("") }
    // Countries are kept unique by code, using the name of the first store seen for each code. Two
    // stores with the code "SI" give a single entry.
    val availableCountries = state.availableStores
        .map { it.countryCode to it.countryName }
        .distinctBy { it.first }
    val availableStoreKinds = state.availableStores.map { it.storeKind }.distinct()
    // The query is trimmed. A query that is empty after trimming does not filter by name.
    val query = storeQuery.value.trim()
    // The three tests are combined with AND, and an empty filter list sets no limit. With
    // countries ["SI"], no kinds and the query "mer", only SI stores whose display name contains
    // "mer", in any case, remain.
    val filteredStores = state.availableStores.filter { store ->
        (selectedCountryCodes.value.isEmpty() || store.countryCode in selectedCountryCodes.value) &&
            (selectedStoreKinds.value.isEmpty() || store.storeKind in selectedStoreKinds.value) &&
            (query.isEmpty() || store.displayName.contains(query, ignoreCase = true))
    }
    // The selected-only view narrows the filtered stores further to those in the pending
    // selection, not those in the form.
    val visibleStores = if (showOnlySelectedStores.value) {
        filteredStores.filter { it.sourceId in pendingSelectedSourceIds.value }
    } else {
        filteredStores
    }
    // Country names follow the catalog order, not the order in which they were picked. A selected
    // code that no store carries does not appear.
    val countryFilterSummary = if (selectedCountryCodes.value.isEmpty()) {
        tr("All countries", "Vse države")
    } else {
        availableCountries.filter { it.first in selectedCountryCodes.value }.joinToString(", ") { it.second }
    }
    // Store kinds are shown as their raw values, in the order they were picked.
    val storeTypeFilterSummary = if (selectedStoreKinds.value.isEmpty()) {
        tr("All store types", "Vse vrste trgovin")
    } else {
        selectedStoreKinds.value.joinToString(", ")
    }
    // The counts are visible stores, all catalog stores and pending selections. Selections hidden
    // by filters still count. With 40 stores, 12 left after the filters, selected-only off and 5
    // picked, it reads "Showing 12 of 40 stores, 5 selected".
    val filterStatusLine = trf(
        "Showing %d of %d stores, %d selected",
        visibleStores.size,
        state.availableStores.size,
        pendingSelectedSourceIds.value.size,
    )

    // Dismissing and Cancel only close the dialog, which drops the pending selection. Apply passes
    // the pending list to onApplyStoreSelection first and then closes.
    AlertDialog(
        onDismissRequest = { showStorePicker.value = false },
        title = { Text(tr("Choose stores", "Izberi trgovine")) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The panel receives the filter holders themselves. Changing them recomposes this
                // dialog, which refilters the stores and rewrites the status line.
                ActionHubFilterPanel(
                    filterStatusLine = filterStatusLine,
                    showCountryFilterMenu = showCountryFilterMenu,
                    countryFilterSummary = countryFilterSummary,
                    selectedCountryCodes = selectedCountryCodes,
                    availableCountries = availableCountries,
                    showStoreTypeFilterMenu = showStoreTypeFilterMenu,
                    storeTypeFilterSummary = storeTypeFilterSummary,
                    selectedStoreKinds = selectedStoreKinds,
                    availableStoreKinds = availableStoreKinds,
                )
                OutlinedTextField(
                    value = storeQuery.value,
                    onValueChange = { storeQuery.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("Search stores", "Išči trgovine")) },
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The two chips work as a pair over one boolean, so exactly one of them is
                    // shown as selected.
                    FilterChip(
                        selected = showOnlySelectedStores.value,
                        onClick = ShowOnlySelectedStoresOn(showOnlySelectedStores),
                        label = { Text(tr("Selected", "Izbrane")) },
                    )
                    FilterChip(
                        selected = !showOnlySelectedStores.value,
                        onClick = ShowOnlySelectedStoresOff(showOnlySelectedStores),
                        label = { Text(tr("Browse all", "Vse trgovine")) },
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Select all receives filteredStores, the stores that pass the country, type
                    // and search filters, even while the selected-only view is showing. Clear
                    // receives only the pending selection.
                    OutlinedButton(onClick = selectAllStoresAction(filteredStores, pendingSelectedSourceIds)) {
                        Text(tr("Select all", "Izberi vse"))
                    }
                    OutlinedButton(onClick = clearSelectedStoresAction(pendingSelectedSourceIds)) {
                        Text(tr("Clear", "Počisti"))
                    }
                }
                // The spinner takes the place of the empty message only while the catalog is
                // loading with no stores yet. Otherwise an empty visible list shows the message,
                // worded by the current view.
                if (state.isLoadingStoreCatalog && state.availableStores.isEmpty()) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else if (visibleStores.isEmpty()) {
                    EmptyStoresMessage(showOnlySelectedStores)
                }
                // Each row reads selected from the pending ids, so a toggle shows at once but does
                // not reach the form until Apply.
                visibleStores.forEach { store ->
                    val selected = store.sourceId in pendingSelectedSourceIds.value
                    if (showOnlySelectedStores.value) {
                        // The selected-only view switches stores off where they are listed.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            StoreRowText(store, Modifier.weight(1f))
                            Switch(
                                checked = selected,
                                onCheckedChange = storeSelectionSwitchAction(store, pendingSelectedSourceIds),
                            )
                        }
                    } else {
                        // The toggle action is built from this row's current selected value.
                        // Tapping the row and tapping the checkbox both go through it, so both
                        // change the same pending entry.
                        val onToggle = storeSelectionToggleAction(selected, store, pendingSelectedSourceIds)
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = selected, onCheckedChange = SelectableRowOnToggle(onToggle))
                            StoreRowText(store, Modifier.weight(1f))
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onApplyStoreSelection(pendingSelectedSourceIds.value)
                    showStorePicker.value = false
                },
            ) {
                Text(tr("Apply", "Uporabi"))
            }
        },
        dismissButton = {
            TextButton(onClick = { showStorePicker.value = false }) {
                Text(tr("Cancel", "Prekliči"))
            }
        },
    )
}

/**
 * Shows the store's display name and, below it, its country name and store kind in a smaller,
 * muted style.
 */
@Composable
private fun StoreRowText(store: StoreCatalogEntry, modifier: Modifier) {
    Column(modifier = modifier.padding(vertical = 4.dp)) {
        Text(store.displayName, style = MaterialTheme.typography.bodyMedium)
        Text(
            "${store.countryName} · ${store.storeKind}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
