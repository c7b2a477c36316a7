/*
 * Shows a small spinner while a refresh runs and a tinted refresh icon otherwise; both are 18 dp,
 * so swapping them leaves the layout size unchanged.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RefreshIndicatorIcon(isRefreshing: Boolean) {
    // Recomposes into the other branch whenever the caller flips isRefreshing; no state is kept
    // here.
    if (isRefreshing) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = tr("Refresh matches", "Osveži ujemanja"),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
