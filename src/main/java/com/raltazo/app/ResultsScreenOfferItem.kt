/*
 * Draws one offer from the results list as an outlined card, with the list position choosing the
 * offer. The item is built once with the offer list, the callbacks and the shared states, and a
 * lazy list then invokes it once per index. Each call reads items[index] and hands that offer, its
 * index and the same state objects to OfferCardContent. The states are held, not owned here, so
 * any write to them is seen by whoever created them.
 */
package com.raltazo.app

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class ResultsScreenOfferItem(
    private val items: List<OfferResult>,
    private val onOfferOpened: (OfferResult, Int) -> Unit,
    private val context: Context,
    private val state: SearchUiState,
    private val googleLinked: Boolean,
    private val alertOfferUrlState: MutableState<String?>,
    private val showAlertsSignInDialogState: MutableState<Boolean>,
    private val addToListOfferUrlState: MutableState<String?>,
    private val showListsSignInDialogState: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(listItemScope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size; a larger index throws
        // IndexOutOfBoundsException.
        val offer = items[index]
      Card(
          shape = MaterialTheme.shapes.large,
          colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
          elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
          border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
      ) {
          OfferCardContent(
              offer = offer,
              onOfferOpened = onOfferOpened,
              index = index,
              context = context,
              state = state,
              googleLinked = googleLinked,
              alertOfferUrl = alertOfferUrlState,
              showAlertsSignInDialog = showAlertsSignInDialogState,
              addToListOfferUrl = addToListOfferUrlState,
              showListsSignInDialog = showListsSignInDialogState,
          )
      }
    }
}
