/*
 * Lazy-list item content that shows the debug notice strings it was given in a notices dropdown.
 */
package com.raltazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("KotlinFunctionalInterfaceVariables")
internal class DebugNoticesItem(
    val debugNoticeItems: List<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        // The list is passed on as given, so an empty list still reaches the dropdown.
        NoticesDropdown(debugNoticeItems)
    }
}
