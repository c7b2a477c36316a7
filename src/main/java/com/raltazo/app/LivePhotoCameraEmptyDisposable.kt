/*
 * Disposal result that does nothing, for effects with nothing to release.
 */
package com.raltazo.app

import androidx.compose.runtime.DisposableEffectResult

internal class LivePhotoCameraEmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
