/*
 * Disposal result that shuts down the camera executor when its effect leaves composition.
 */
package com.raltazo.app

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

internal class LivePhotoCameraExecutorDisposable(private val cameraExecutor: ExecutorService) : DisposableEffectResult {
    override fun dispose() {
        cameraExecutor.shutdown()
    }
}
