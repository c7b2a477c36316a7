package com.raltazo.app

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

internal class LivePhotoCameraProviderDisposable(
    private val boundProvider: () -> ProcessCameraProvider?,
) : DisposableEffectResult {
    override fun dispose() {
        // If no provider was ever bound, nothing is unbound.
        boundProvider()?.unbindAll()
    }
}
