package com.raltazo.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors

/**
 * Photo search: a CameraX preview and a capture button. The captured JPEG becomes the search
 * image (Base64) and the search runs; camera errors show under the preview.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoCaptureScreen(
    viewModel: MainViewModel,
    onOpenSettings: () -> Unit,
    onMoveToResults: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val hasCameraPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasCameraPermission.value = granted
    }
    LaunchedEffect(Unit) {
        // The screen searches by photo whatever the previous search was; an earlier image is
        // dropped.
        viewModel.updateQueryType(QueryType.IMAGE)
        if (!hasCameraPermission.value) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    val imageCapture = remember { mutableStateOf<ImageCapture?>(null) }
    val isCapturing = remember { mutableStateOf(false) }
    val captureError = remember { mutableStateOf<String?>(null) }
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(cameraExecutor) { LivePhotoCameraExecutorDisposable(cameraExecutor) }
    val previewView = remember { PreviewView(context) }
    DisposableEffect(lifecycleOwner, hasCameraPermission.value) {
        if (!hasCameraPermission.value) {
            // Nothing is bound until the camera may be used.
            LivePhotoCameraEmptyDisposable()
        } else {
            var boundProvider: ProcessCameraProvider? = null
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener(
                {
                    try {
                        val provider = providerFuture.get()
                        boundProvider = provider
                        val preview = Preview.Builder().build()
                        preview.setSurfaceProvider(previewView.surfaceProvider)
                        val capture = ImageCapture.Builder()
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                            .build()
                        provider.unbindAll()
                        provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
                        imageCapture.value = capture
                    } catch (error: Exception) {
                        captureError.value = error.toReadableMessage()
                    }
                },
                ContextCompat.getMainExecutor(context),
            )
            LivePhotoCameraProviderDisposable { boundProvider }
        }
    }
    val takePicture = remember(viewModel, onMoveToResults) {
        LivePhotoTakePicture(
            context = context,
            cameraExecutor = cameraExecutor,
            imageCapture = imageCapture,
            isCapturing = isCapturing,
            captureError = captureError,
            onCaptured = livePhotoCaptured(viewModel, onMoveToResults),
        )
    }
    val buttonContent = remember { LivePhotoButtonContent(isCapturing) }

    Scaffold(
        topBar = { SearchEntryTopBar(tr("Photo search", "Iskanje s fotografijo"), onOpenSettings) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (hasCameraPermission.value) {
                AndroidView(
                    factory = { previewView },
                    modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f),
                )
                Button(
                    onClick = { takePicture() },
                    enabled = imageCapture.value != null && !isCapturing.value && !state.isSearching,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    with(buttonContent) { Content() }
                }
            } else {
                Text(
                    tr("Allow the camera to search by photo.", "Dovoli kamero za iskanje s fotografijo."),
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedButton(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                    Text(tr("Allow camera", "Dovoli kamero"))
                }
            }
            captureError.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * What a captured photo does: its Base64 text and summary become the search image, and the
 * results open when the search starts. A refused image or search keeps the capture screen with
 * the view model's message.
 */
internal fun livePhotoCaptured(
    viewModel: MainViewModel,
    onMoveToResults: () -> Unit,
): (String, String) -> Unit = { base64, summary ->
    viewModel.setCapturedImage(base64, summary)
    if (viewModel.submitSearch()) onMoveToResults()
}
