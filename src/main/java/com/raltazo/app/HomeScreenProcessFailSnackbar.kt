/*
 * Shows a fixed snackbar message saying the captured image could not be processed; it suspends
 * while the snackbar is shown.
 */
package com.raltazo.app

import androidx.compose.material3.SnackbarHostState

internal class HomeScreenProcessFailSnackbar(private val snackbarHostState: SnackbarHostState) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("Could not process captured image.")
    }
}
