/*
 * Starts one still capture into a fresh temporary JPEG under the cache's captures folder. It needs
 * the ImageCapture use case to be stored in imageCapture already. Before the request it raises the
 * capturing flag and clears any old error. LivePhotoCaptureCallback later lowers the flag and
 * reports the result.
 */
package com.raltazo.app

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService

internal class LivePhotoTakePicture(
    private val context: Context,
    private val cameraExecutor: ExecutorService,
    private val imageCapture: MutableState<ImageCapture?>,
    private val isCapturing: MutableState<Boolean>,
    private val captureError: MutableState<String?>,
    private val onCaptured: (String, String) -> Unit,
) {
    operator fun invoke() {
        // Does nothing while no capture use case is bound, so the flag and the error stay as they
        // were.
        val capture = imageCapture.value ?: return
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val photoDir = java.io.File(context.cacheDir, "captures").apply { mkdirs() }
        val photoFile = java.io.File.createTempFile("ww_live_capture_", ".jpg", photoDir)
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        isCapturing.value = true
        captureError.value = null

        capture.takePicture(
            outputOptions,
            cameraExecutor,
            LivePhotoCaptureCallback(
                photoFile = photoFile,
                mainExecutor = mainExecutor,
                onCaptured = onCaptured,
                isCapturing = isCapturing,
                captureError = captureError,
            ),
        )
    }
}
