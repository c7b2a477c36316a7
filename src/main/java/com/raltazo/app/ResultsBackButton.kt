/*
 * Draws a back-arrow icon button that calls the supplied handler on every tap.
 */
package com.raltazo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ResultsBackButton(handleBack: () -> Unit) {
    IconButton(
        onClick = handleBack
    ) {
        // The content description gives screen readers a spoken label for the icon.
        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
    }
}
