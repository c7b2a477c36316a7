/*
 * Hosts the Compose app and passes it an invite token taken from the launching intent or a later
 * one. The UI clears the token through onInviteHandled.
 */
package com.raltazo.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * Kept in Compose state so that setting or clearing it recomposes RaltaZoApp.
     */
    private var pendingInviteToken by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingInviteToken = extractInviteToken(intent)
        setContent {
            RaltaZoApp(
                viewModel = viewModel,
                pendingInviteToken = pendingInviteToken,
                onInviteHandled = { pendingInviteToken = null }
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only a non-null token replaces the pending one, so an intent without a token leaves an
        // unhandled invite in place.
        extractInviteToken(intent)?.let { pendingInviteToken = it }
    }
}
