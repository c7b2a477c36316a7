/*
 * Places the live progress card in a lazy list item, passing false as its second argument.
 */
package com.raltazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ResultsLiveProgressItem(
    state: SearchUiState
) {
    LiveProgressCard(
        state,
        false
    )
}
