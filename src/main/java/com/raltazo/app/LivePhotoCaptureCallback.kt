/*
 * Handles the outcome of a capture into a temporary file. On success it encodes the file, deletes
 * it and passes both encoded strings to onCaptured. On failure it deletes the file and stores an
 * error message. State changes are posted to the main executor because CameraX calls back on the
 * executor given to takePicture.
 */
package com.raltazo.app

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.Executor

internal class LivePhotoCaptureCallback(
    private val photoFile: File,
    private val mainExecutor: Executor,
    private val onCaptured: (String, String) -> Unit,
    private val isCapturing: MutableState<Boolean>,
    private val captureError: MutableState<String?>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // Encoding has to finish before the file is deleted; a null result is reported as a
        // processing error.
        val encoded = imageFileToBase64(photoFile)
        photoFile.delete()

        mainExecutor.execute {
            isCapturing.value = false
            if (encoded == null) {
                captureError.value = "Could not process captured image."
                return@execute
            }
            onCaptured(encoded.first, encoded.second)
        }
    }

    override fun onError(exception: ImageCaptureException) {
        photoFile.delete()
        mainExecutor.execute {
            isCapturing.value = false
            captureError.value = exception.message ?: "Capture failed."
        }
    }
}
