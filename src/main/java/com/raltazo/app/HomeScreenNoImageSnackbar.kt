/*
 * Shows a fixed snackbar message saying that no image was captured.
 */
package com.raltazo.app

import androidx.compose.material3.SnackbarHostState

internal class HomeScreenNoImageSnackbar(private val snackbarHostState: SnackbarHostState) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("No image captured.")
    }
}
