/*
 * Wraps a back-arrow IconButton as a composable lambda object, so it can fill any @Composable ()
 * -> Unit slot; a click runs onBack.
 */
package com.raltazo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackIconButton(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Back", "Nazaj")) }
        )
    }
}
