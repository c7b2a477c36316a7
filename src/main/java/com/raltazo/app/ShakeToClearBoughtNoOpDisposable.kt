/*
 * A disposal result whose dispose does nothing, so each call to it has no effect.
 */
package com.raltazo.app

import androidx.compose.runtime.DisposableEffectResult

internal class ShakeToClearBoughtNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
