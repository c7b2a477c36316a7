/*
 * Receives a notification permission result, stores it in shared Compose state, and, when granted
 * with app notifications enabled, syncs the push token and refreshes notifications.
 */
package com.raltazo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class NotificationPermissionCallback(
    private val context: Context,
    private val viewModel: MainViewModel,
    private val notificationPermissionGranted: MutableState<Boolean>,
    private val uiState: State<SearchUiState>,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        notificationPermissionGranted.value = granted
        // A denial still updates the stored flag but triggers neither sync.
        if (granted && uiState.value.settings.appNotificationsEnabled) {
            requestAndSyncFirebasePushToken(context)
            viewModel.refreshAppNotifications()
        }
    }
}
