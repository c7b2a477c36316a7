package com.raltazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Row content for debug notices. The list goes to NoticesDropdown as given, and an empty list is
 * passed on unchanged.
 */
@Composable
internal fun LazyItemScope.DebugNoticesItem(
    debugNoticeItems: List<String>
) {
    NoticesDropdown(debugNoticeItems)
}
