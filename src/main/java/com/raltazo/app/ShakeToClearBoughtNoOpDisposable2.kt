package com.raltazo.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * A second effect result that releases nothing, also for a branch that registered no listener.
 */
internal class ShakeToClearBoughtNoOpDisposable2 : DisposableEffectResult {
    override fun dispose() = Unit
}
