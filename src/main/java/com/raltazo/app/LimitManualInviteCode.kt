package com.raltazo.app

import androidx.compose.runtime.MutableState

/**
 * Text field change handler: input longer than 120 characters is cut to its first 120, not
 * rejected.
 */
internal class LimitManualInviteCode(
    val manualInviteCode: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        manualInviteCode.value = value.take(120)
    }
}
