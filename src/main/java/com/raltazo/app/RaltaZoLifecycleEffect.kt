/*
 * Builds a DisposableEffect body that watches the owner's lifecycle. On each resume it rechecks
 * the notification permission. When app notifications are enabled in settings, it also syncs the
 * push token and refreshes notifications. The returned disposable removes the observer.
 */
package com.raltazo.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RaltaZoLifecycleEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val context: Context,
    private val viewModel: MainViewModel,
    private val notificationPermissionGranted: MutableState<Boolean>,
    private val uiState: State<SearchUiState>,
) {
    fun DisposableEffectScope.effect(): DisposableEffectResult {
        // The permission is rechecked on every resume because it can change while the app is in
        // the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                notificationPermissionGranted.value = hasPostNotificationsPermission(context)
                if (uiState.value.settings.appNotificationsEnabled) {
                    requestAndSyncFirebasePushToken(context)
                    viewModel.refreshAppNotifications()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        return RaltaZoLifecycleDisposable(lifecycleOwner, observer)
    }
}
