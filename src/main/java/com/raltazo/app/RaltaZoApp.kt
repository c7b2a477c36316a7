package com.raltazo.app

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.util.Consumer
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.raltazo.app.ui.theme.RaltaZoTheme
import kotlinx.coroutines.flow.first

private const val INVITE_SCHEME = "raltazo"
private const val INVITE_HOST = "invite"

@Composable
fun RaltaZoApp(
    viewModel: MainViewModel,
    pendingInviteToken: String?,
    onInviteHandled: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState = uiStateHolder.value
    val navController = rememberNavController()
    val notificationPermissionGranted = remember { mutableStateOf(hasPostNotificationsPermission(context)) }
    val notificationPermissionRequested = remember(calculation = NotificationPermissionRequestedState)
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        NotificationPermissionCallback(context, viewModel, notificationPermissionGranted, uiStateHolder),
    )

    DisposableEffect(lifecycleOwner) {
        with(RaltaZoLifecycleEffect(lifecycleOwner, context, viewModel, notificationPermissionGranted, uiStateHolder)) {
            effect()
        }
    }
    LaunchedEffect(uiState.settings.appNotificationsEnabled) {
        RaltaZoNotificationPermissionEffect(
            isFirebasePushConfigured(),
            notificationPermissionLauncher,
            uiStateHolder,
            notificationPermissionGranted,
            notificationPermissionRequested,
        )()
    }
    // Each app notification the backend holds is shown once as a system notification, then marked
    // delivered, which takes it out of the pending list. Without the permission none is shown, so
    // they stay pending until it is granted.
    val shownAppNotificationIds = remember { mutableSetOf<String>() }
    LaunchedEffect(uiState.pendingAppNotifications, notificationPermissionGranted.value) {
        uiState.pendingAppNotifications.forEach { notification ->
            if (notification.notificationId !in shownAppNotificationIds &&
                showPriceAlertNotification(context, notification.notificationId, notification.title, notification.body)
            ) {
                shownAppNotificationIds += notification.notificationId
                viewModel.markAppNotificationDelivered(notification.notificationId)
            }
        }
    }
    // Opening a shown notification marks it read.
    val activity = context as? ComponentActivity
    DisposableEffect(activity) {
        val listener = Consumer<Intent> { intent ->
            intent.getStringExtra(EXTRA_APP_NOTIFICATION_ID)?.let(viewModel::markAppNotificationRead)
        }
        activity?.intent?.let(listener::accept)
        activity?.addOnNewIntentListener(listener)
        onDispose { activity?.removeOnNewIntentListener(listener) }
    }

    RaltaZoTheme {
        ProvideAppLanguage(uiState.settings.appLanguageCode) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                RaltaZoNavHostContent(
                    pendingInviteToken = pendingInviteToken,
                    onInviteTokenConsumed = onInviteHandled,
                    navController = navController,
                    uiState = uiState,
                    viewModel = viewModel,
                )
            }
        }
    }
}

/**
 * An invite link is raltazo://invite?token=SHARE_TOKEN. Other intents carry no token.
 */
internal fun extractInviteToken(intent: Intent?): String? {
    val data: Uri = intent?.data ?: return null
    if (data.scheme != INVITE_SCHEME || data.host != INVITE_HOST) return null
    return data.getQueryParameter("token")?.trim()?.takeIf { it.isNotBlank() }
}

/**
 * Hands the token to the view model, which joins the list once the profile is linked to Google,
 * then opens the joined list. The token is consumed only then, so it is not lost meanwhile.
 */
internal suspend fun handleInviteToken(
    token: String?,
    viewModel: MainViewModel,
    navController: NavHostController,
    onInviteTokenConsumed: () -> Unit,
) {
    if (token.isNullOrBlank()) return
    val selectedBefore = viewModel.uiState.value.selectedShoppingList
    viewModel.queueInviteToken(token)
    viewModel.uiState.first { it.selectedShoppingList != null && it.selectedShoppingList !== selectedBefore }
    navController.navigate("list_detail") { launchSingleTop = true }
    onInviteTokenConsumed()
}
