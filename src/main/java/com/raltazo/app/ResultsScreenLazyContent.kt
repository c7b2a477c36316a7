package com.raltazo.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Fills the results column in a fixed order: section header, search status while active, count,
 * sort/filter row, then either the empty state or one card per offer.
 * Debug notices, when there are any, follow the sort/filter row.
 */
internal class ResultsScreenLazyContent(
    private val state: SearchUiState,
    private val visibleOffers: List<OfferResult>,
    private val debugNoticeItems: List<String>,
    private val availableStoreFilters: List<StoreFilterOption>,
    private val selectedSortOption: ResultSortMode,
    private val sortModes: List<ResultSortMode>,
    private val selectedSortModeState: MutableState<String>,
    private val selectedStoreFiltersState: MutableState<List<String>>,
    private val onOfferOpened: (OfferResult, Int) -> Unit,
    private val context: Context,
    private val googleLinked: Boolean,
    private val alertOfferUrlState: MutableState<String?>,
    private val showAlertsSignInDialogState: MutableState<Boolean>,
    private val addToListOfferUrlState: MutableState<String?>,
    private val showListsSignInDialogState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
      lazyColumn.item {
          ResultsSectionItem(visibleOffers = visibleOffers, availableStoreFilters = availableStoreFilters, selectedSortOption = selectedSortOption)
      }
      if (isSearchActive(state)) {
        lazyColumn.item { ResultsLiveProgressItem(state = state) }
      }
      // The count row is skipped when nothing is visible, because the empty state below covers
      // that case.
      if (visibleOffers.isNotEmpty()) {
          lazyColumn.item { ResultsSummaryItem(visibleOffers = visibleOffers) }
      }
      // The sort/filter row is added unconditionally, so it stays reachable even when the current
      // filters leave no offers.
      lazyColumn.item {
        SortAndFilterItem(
            selectedSortOption = selectedSortOption,
            availableStoreFilters = availableStoreFilters,
            sortModes = sortModes,
            selectedSortMode = selectedSortModeState,
            selectedStoreFilters = selectedStoreFiltersState,
        )(this)
      }
      if (debugNoticeItems.isNotEmpty()) {
          lazyColumn.item { DebugNoticesItem(debugNoticeItems = debugNoticeItems)(this) }
      }
      if (visibleOffers.isEmpty()) {
          lazyColumn.item { NoResultsItem(state = state)(this) }
      } else {
          // With a null key, items are identified by position, so per-item state follows the index
          // rather than the offer when sorting or filtering reorders the list.
          val offerItem = ResultsScreenOfferItem(
                  items = visibleOffers,
                  onOfferOpened = onOfferOpened,
                  context = context,
                  state = state,
                  googleLinked = googleLinked,
                  alertOfferUrlState = alertOfferUrlState,
                  showAlertsSignInDialogState = showAlertsSignInDialogState,
                  addToListOfferUrlState = addToListOfferUrlState,
                  showListsSignInDialogState = showListsSignInDialogState,
          )
          // Called through a lambda: the class's composable invoke can't be handed to items as a
          // function object (the runtime calls Function4.invoke, which the class doesn't bridge).
          lazyColumn.items(
              count = visibleOffers.size,
              key = null,
              contentType = ItemsIndexedContentType(items = visibleOffers),
              itemContent = { index -> offerItem(this, index) },
          )
      }
    }
}
