package com.raltazo.app

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

internal class LivePhotoCameraProviderDisposable(
    private val providerRef: Ref.ObjectRef<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        // If no provider was ever stored in the ref, nothing is unbound.
        providerRef.element?.unbindAll()
    }
}
