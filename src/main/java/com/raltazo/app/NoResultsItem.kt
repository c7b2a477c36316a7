package com.raltazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

@Suppress("KotlinFunctionalInterfaceVariables")
internal class NoResultsItem(
    val state: SearchUiState
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skip recomposition when the inputs are unchanged
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(503636403, changed, -1, "com.raltazo.app.ResultsScreen.<anonymous>.<anonymous>.<anonymous> (ShoppingAndResultsScreens.kt:3761)")
        }

        // The body depends on whether a search is still running, so the same empty result reads
        // differently while results are still streaming in. Only the title goes through tr for
        // both languages.
        val body = if (isSearchActive(state)) "Searching in progress. Results will appear here live." else "Try another query"
        SectionCard(tr("No results yet", "Rezultatov \u0161e ni", composer, 54), body, null, `ComposableSingletons$ShoppingAndResultsScreensKt`.`lambda-83`, composer, 3072, 4)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
