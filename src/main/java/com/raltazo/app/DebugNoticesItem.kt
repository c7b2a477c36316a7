package com.raltazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row content for debug notices. The list goes to NoticesDropdown as given, and an empty list is
 * passed on unchanged.
 */
@Suppress("KotlinFunctionalInterfaceVariables")
internal class DebugNoticesItem(
    val debugNoticeItems: List<String>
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
            traceEventStart(642421810, changed, -1, "com.raltazo.app.ResultsScreen.<anonymous>.<anonymous>.<anonymous> (ShoppingAndResultsScreens.kt:3755)")
        }

        NoticesDropdown(debugNoticeItems, composer, 8)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
