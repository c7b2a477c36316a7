/*
 * Asks for the notification permission only on Android 13 and later. It asks only when push is
 * configured, app notifications are enabled and the permission is not yet granted, and only once.
 */
package com.raltazo.app

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class RaltaZoNotificationPermissionEffect(
    private val firebasePushConfigured: Boolean,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val uiState: State<SearchUiState>,
    private val notificationPermissionGranted: MutableState<Boolean>,
    private val notificationPermissionRequested: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        if (!firebasePushConfigured) return
        if (!uiState.value.settings.appNotificationsEnabled) return
        if (notificationPermissionGranted.value) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || notificationPermissionRequested.value) return

        // The requested flag is set before launching, so later runs skip the prompt even before
        // the result arrives.
        notificationPermissionRequested.value = true
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
