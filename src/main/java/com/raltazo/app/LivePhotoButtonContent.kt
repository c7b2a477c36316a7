/*
 * Draws the inner row of the live photo button. A shared capturing flag picks between a small
 * spinner with a progress label and a camera icon with an action label.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LivePhotoButtonContent(private val isCapturing: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        // Reading the state during composition makes the button recompose whenever the capture
        // flag flips.
        if (isCapturing.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text("Capturing...")
        } else {
            // The icon needs no description because the label beside it already names the action.
            Icon(Icons.Default.CameraAlt, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Use photo")
        }
    }
}
