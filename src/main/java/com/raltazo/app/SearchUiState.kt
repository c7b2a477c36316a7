/*
 * Holds in one immutable value everything a screen needs to show: the search form with its
 * progress and results, shopping lists with their details, sharing, price alerts, invites and
 * suggestions, plus feedback, sign-in providers, notifications and error or notice messages. Every
 * property is a val with a default, so SearchUiState() gives an idle state with no search, empty
 * collections, false loading flags and null messages. Any change means building a new instance,
 * for example with the data class's generated copy.
 */
package com.raltazo.app

/**
 * As a data class, its equality compares every constructor property, so two states built from
 * equal values are equal. The two progress counts are nullable, which keeps "no known progress"
 * distinct from zero completed sources. The maps sharedWithByListId and estimatedCostByListId are
 * keyed by a list id string.
 */
data class SearchUiState(
    val settings: SettingsState = SettingsState(),
    val form: SearchFormState = SearchFormState(),
    val isSearching: Boolean = false,
    val currentSearchId: String? = null,
    val currentStatus: String = "idle",
    val progressCompletedSources: Int? = null,
    val progressTotalSources: Int? = null,
    val offers: List<OfferResult> = emptyList(),
    val warnings: List<String> = emptyList(),
    val debugPrompts: List<String> = emptyList(),
    val shoppingProfile: ShoppingProfile? = null,
    val availableStores: List<StoreCatalogEntry> = emptyList(),
    val isLoadingStoreCatalog: Boolean = false,
    val shoppingLists: List<ShoppingListSummary> = emptyList(),
    val sharedWithByListId: Map<String, List<String>> = emptyMap(),
    val estimatedCostByListId: Map<String, String> = emptyMap(),
    val activePriceAlerts: List<ShoppingPriceAlertSummary> = emptyList(),
    val incomingPendingInvites: List<IncomingShoppingListInvite> = emptyList(),
    val isLoadingShoppingLists: Boolean = false,
    val isLoadingPriceAlerts: Boolean = false,
    val pendingAppNotifications: List<AppNotification> = emptyList(),
    val shoppingListError: String? = null,
    val shoppingListNotice: String? = null,
    val pendingDuplicateListAction: PendingDuplicateListAction? = null,
    val selectedShoppingList: ShoppingListDetail? = null,
    val isLoadingShoppingListDetail: Boolean = false,
    val shoppingListItemSuggestions: List<ShoppingListItemSuggestion> = emptyList(),
    val shoppingItemEnrichmentSuggestions: List<ShoppingItemEnrichmentSuggestion> = emptyList(),
    val refreshingShoppingItemIds: Set<String> = emptySet(),
    val isRefreshingShoppingListMatches: Boolean = false,
    val favoriteShoppingItemNames: Set<String> = emptySet(),
    val favoriteShoppingItems: List<ShoppingListFavoriteItem> = emptyList(),
    val isLoadingShoppingListItemSuggestions: Boolean = false,
    val latestInvite: ShoppingListInvite? = null,
    val latestEmailInvite: ShoppingListEmailInvite? = null,
    val isSubmittingFeedback: Boolean = false,
    val feedbackNotice: String? = null,
    val feedbackError: String? = null,
    val authProviders: List<AuthProviderStatus> = emptyList(),
    val isLoadingAuthProviders: Boolean = false,
    val authError: String? = null,
    // The last health check's result, for the settings screen.
    val statusMessage: String? = null,
    val error: String? = null,
)
