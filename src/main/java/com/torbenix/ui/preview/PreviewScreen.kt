package com.torbenix.ui.preview

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torbenix.R
import com.torbenix.camera.AutoFitTextureView
import com.torbenix.camera.CameraController
import com.torbenix.domain.CameraDescriptor
import com.torbenix.service.MonitorService
import com.torbenix.settings.EventResolution
import com.torbenix.settings.PreviewFraming
import com.torbenix.settings.ScreenMode
import com.torbenix.settings.SettingsStore

/**
 * Home screen: the live camera preview with the monitor (lightning detection) and photo modes.
 * Asks for the camera permission first; one [CameraController] drives the preview for the screen's
 * lifetime.
 */
@Composable
fun PreviewScreen(
    onOpenSettings: () -> Unit,
    onOpenCaptures: () -> Unit,
    onOpenEvent: (String) -> Unit,
    vm: PreviewViewModel = viewModel(),
) {
    val context = LocalContext.current
    var hasCamera by remember { mutableStateOf(granted(context, Manifest.permission.CAMERA)) }
    var denied by remember { mutableStateOf(false) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        hasCamera = ok
        denied = !ok
    }
    // Asked once on first start; afterwards the grant button asks again.
    LaunchedEffect(Unit) { if (!hasCamera) permission.launch(Manifest.permission.CAMERA) }
    // The permission can be revoked in the system settings while the app is in the background.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val now = granted(context, Manifest.permission.CAMERA)
                if (hasCamera && !now) vm.onCameraPermissionLost()
                hasCamera = now
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (hasCamera) {
            CameraContent(vm, onOpenEvent)
        } else {
            PermissionPanel(
                denied = denied,
                onGrant = { permission.launch(Manifest.permission.CAMERA) },
                onOpenAppSettings = {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                },
                modifier = Modifier.align(Alignment.Center),
            )
        }
        NavButtons(onOpenSettings, onOpenCaptures, Modifier.align(Alignment.TopEnd).safeDrawingPadding())
    }
}

@Composable
private fun NavButtons(onOpenSettings: () -> Unit, onOpenCaptures: () -> Unit, modifier: Modifier) {
    var menu by remember { mutableStateOf(false) }
    Row(modifier) {
        IconButton(onClick = onOpenCaptures) {
            Icon(Icons.Filled.PhotoLibrary, stringResource(R.string.captures_title), tint = Color.White)
        }
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Filled.Settings, stringResource(R.string.preview_open_settings), tint = Color.White)
        }
        Box {
            IconButton(onClick = { menu = true }) {
                Icon(Icons.Filled.MoreVert, stringResource(R.string.more_options), tint = Color.White)
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text(stringResource(R.string.nav_preview)) }, onClick = { menu = false })
                DropdownMenuItem(text = { Text(stringResource(R.string.captures_title)) }, onClick = { menu = false; onOpenCaptures() })
                DropdownMenuItem(text = { Text(stringResource(R.string.nav_settings)) }, onClick = { menu = false; onOpenSettings() })
            }
        }
    }
}

@Composable
private fun PermissionPanel(denied: Boolean, onGrant: () -> Unit, onOpenAppSettings: () -> Unit, modifier: Modifier) {
    Column(modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.perm_camera_title), color = Color.White, fontSize = 20.sp)
        Text(stringResource(R.string.perm_camera_rationale), color = Color(0xFFC8CDD4))
        Button(onClick = onGrant) { Text(stringResource(R.string.perm_grant)) }
        if (denied) {
            Text(stringResource(R.string.perm_camera_denied), color = Color(0xFFFF6B6B))
            OutlinedButton(onClick = onOpenAppSettings) { Text(stringResource(R.string.perm_open_app_settings)) }
        }
    }
}

@Composable
private fun CameraContent(vm: PreviewViewModel, onOpenEvent: (String) -> Unit) {
    LaunchedEffect(Unit) { vm.load() }
    val selected = vm.selected
    if (selected == null) {
        val text = if (vm.initialized) R.string.preview_no_camera else R.string.preview_placeholder
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(text), color = Color.White)
        }
        return
    }
    CameraPreview(vm, selected, onOpenEvent)
}

/** Keeps the controller's running state in step with the screen and the app's lifecycle. */
private class PreviewCamera(val controller: CameraController) {
    var view: AutoFitTextureView? = null
    var running = false

    fun resume() {
        val v = view ?: return
        if (!running) { controller.start(v); running = true }
    }

    fun pause() {
        if (running) { controller.stop(); running = false }
    }
}

@Composable
private fun CameraPreview(vm: PreviewViewModel, selected: CameraDescriptor, onOpenEvent: (String) -> Unit) {
    val context = LocalContext.current
    val settings = remember { SettingsStore(context.applicationContext) }
    val framing by settings.previewFraming.collectAsState(PreviewFraming.ORIGINAL)
    val eventRes by settings.eventResolution.collectAsState(EventResolution.DEFAULT)
    val targetFps by settings.targetFps.collectAsState(0)
    val screenMode by settings.screenMode.collectAsState(ScreenMode.SYSTEM)
    val backgroundMonitoring by settings.backgroundMonitoring.collectAsState(false)
    val handOver by rememberUpdatedState(backgroundMonitoring)

    val camera = remember {
        val controller = CameraController(
            context,
            selected,
            displayRotationProvider = { displayRotation(context) },
            analyzer = vm::onAnalysisFrame,
            locationProvider = { if (vm.geotagEnabled) lastLocation(context) else null },
        )
        controller.onDisconnected = { vm.onCameraDisconnected() }
        controller.onReconnected = { vm.onCameraReconnected() }
        controller.onError = { vm.onCameraError(it) }
        controller.onMaxFps = { vm.onMaxFps(it) }
        controller.onAppliedExposure = { vm.onApplied(it) }
        controller.onStillSaved = { uri, dng -> vm.onStillSaved(uri, dng) }
        controller.onCaptureError = { vm.onCaptureError(it) }
        PreviewCamera(controller)
    }
    val controller = camera.controller

    // Leaving the app releases the camera; while armed with background monitoring on, the
    // foreground service takes over detection until the app comes back.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    context.stopService(MonitorService.startIntent(context))
                    camera.resume()
                    vm.syncAfterForeground()
                }
                Lifecycle.Event.ON_STOP -> {
                    camera.pause()
                    if (vm.armed && handOver) context.startForegroundService(MonitorService.startIntent(context))
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            camera.pause()
        }
    }

    LaunchedEffect(selected) {
        controller.switchTo(selected)
        vm.setExposureSupported(controller.supportsStableExposure())
    }
    LaunchedEffect(framing) { controller.setPreviewFraming(framing) }
    LaunchedEffect(eventRes) { controller.setEventResolution(eventRes) }
    LaunchedEffect(targetFps) { controller.setTargetFps(targetFps) }
    LaunchedEffect(vm.captureFormat) { controller.setCaptureFormat(vm.captureFormat) }
    LaunchedEffect(vm.armed) { controller.setExposureLocked(vm.armed) }
    LaunchedEffect(vm.manualMode) { controller.setStillMode(vm.manualMode) }
    LaunchedEffect(vm.manual) { controller.setManualExposure(vm.manual) }
    LaunchedEffect(vm.captureTick) { if (vm.captureTick > 0) controller.captureStill() }
    KeepScreenOn(screenMode)

    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(vm.captureMessageTick) { vm.captureMessage?.let { snackbar.showSnackbar(it) } }

    val previewLabel = stringResource(R.string.preview_title)
    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx ->
                AutoFitTextureView(ctx).also { view ->
                    camera.view = view
                    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) camera.resume()
                }
            },
            modifier = Modifier.align(Alignment.Center).semantics { contentDescription = previewLabel },
        )

        Column(
            Modifier.align(Alignment.TopStart).safeDrawingPadding().padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            CameraSelector(vm.cameras, selected, onSelect = { vm.select(it) })
            if (vm.manualMode) {
                CapabilityRow(selected, vm.captureFormat)
            } else {
                Text(capabilitySummary(selected), color = Color(0xFF8B949E), fontSize = 11.sp)
                DetectionHud(vm.hud)
                FpsReadout(vm.measuredFps, vm.maxFps)
                vm.storageReadout?.let { Text(it, color = Color.White, fontSize = 11.sp) }
            }
            val warnings = listOfNotNull(vm.error, vm.batteryWarning, vm.storageWarning, vm.thermalWarning, vm.exposureWarning)
            warnings.forEach { Text(it, color = Color(0xFFFF6B6B), fontSize = 12.sp) }
        }

        if (vm.seriesComplete) {
            SeriesCompleteBanner(vm.seriesCompleteCount, vm::dismissSeriesComplete, Modifier.align(Alignment.Center))
        }

        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().safeDrawingPadding().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (vm.exposurePanelOpen) {
                ManualPanel(vm.manual, selected.capabilities, vm.applied, onChange = vm::applyManual)
                PresetChips(onPreset = vm::applyPreset, onAuto = vm::resetManualToAuto)
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                ExposureTuneButton(vm.exposurePanelOpen, vm::toggleExposurePanel, vm.manual)
                Spacer(Modifier.width(8.dp))
                if (vm.manualMode) {
                    Spacer(Modifier.weight(1f))
                    ShutterButton(enabled = true, busy = vm.captureBusy, onCapture = vm::triggerCapture, modifier = Modifier.testTag(SHUTTER_TAG))
                    Spacer(Modifier.weight(1f))
                } else {
                    ArmModeSelector(vm.armMode, vm.armCount, onSelect = { mode, count -> vm.setArmMode(mode, count) })
                    Spacer(Modifier.weight(1f))
                    ArmButton(vm.armed, vm::toggleArm)
                }
                vm.lastEventThumb?.let { thumb ->
                    Spacer(Modifier.width(8.dp))
                    EventThumbnail(thumb, vm.lastEventCount, onClick = { vm.lastEventId?.let(onOpenEvent) })
                }
            }
            ModeBar(photoMode = vm.manualMode, onSelect = { vm.applyManualMode(it) })
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 160.dp))
    }
}

@Composable
private fun FpsReadout(measured: Int, max: Int) {
    val text = stringResource(R.string.fps_label, measured) +
        if (max > 0) " / ${stringResource(R.string.fps_value, max)} ${stringResource(R.string.fps_max_suffix)}" else ""
    Text(text, color = Color.White, fontSize = 11.sp)
}

/** Test tag of the shutter button, which shows no text. */
internal const val SHUTTER_TAG = "shutter"

private fun granted(context: Context, permission: String): Boolean =
    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

@Suppress("DEPRECATION")
private fun displayRotation(context: Context): Int =
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation

/** The freshest last-known fix, only when a location permission is granted. */
private fun lastLocation(context: Context): Location? {
    if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
        !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    ) return null
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    return runCatching {
        lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }.getOrNull()
}
