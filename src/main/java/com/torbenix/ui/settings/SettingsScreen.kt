/*
 * Builds the settings page as one scrolling column of rows. Each row shows a value collected from
 * a store Flow as Compose state. On a change, it launches a coroutine in the screen's scope that
 * passes the new value to a store call, and the row redraws when the flow emits again. SwitchRow
 * and ChoiceRow share the Title layout. PremiumSection reports promo-code and purchase actions
 * back through callbacks. Premium-only choices are gated on the settings store's isEntitled flow,
 * while the premium status text reads EntitlementStore's entitled flow instead.
 */
package com.torbenix.ui.settings

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.torbenix.BuildConfig
import com.torbenix.R
import com.torbenix.billing.BillingStandIn
import com.torbenix.billing.EntitlementStore
import com.torbenix.billing.Entitlements
import com.torbenix.billing.PromoCode
import com.torbenix.camera.CameraFpsSupport
import com.torbenix.camera.EventResolutionSupport
import com.torbenix.domain.CaptureFormat
import com.torbenix.settings.EventResolution
import com.torbenix.settings.PreviewFraming
import com.torbenix.settings.ScreenMode
import com.torbenix.settings.SettingsStore
import com.torbenix.settings.isEntitled
import kotlinx.coroutines.launch

/**
 * Fixed menus offered by the choice rows. A stored value missing from its list is still shown as
 * the current value, because ChoiceRow labels `selected` directly.
 */
private val PRE_FRAME_CHOICES = listOf(2, 4, 6, 8, 12, 16)
private val POST_FRAME_CHOICES = listOf(4, 8, 12, 16, 24, 32)
private val EXTRA_FRAME_CHOICES = listOf(0, 12, 24, 48, 96)
private val VIDEO_FPS_CHOICES = listOf(6, 12, 15, 24, 30)
/**
 * Candidate target rates. Only those strictly below the camera's maximum are offered, followed by
 * the maximum itself.
 */
private val TARGET_FPS_STEPS = listOf(15, 24, 30, 60, 120, 240)

/** Every setting, read from and written through [SettingsStore], plus premium and the version. */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one store per composition, and both stores are built on the application
    // context rather than on the screen's context.
    val store = remember { SettingsStore(context.applicationContext) }
    val entitlementStore = remember { EntitlementStore(context.applicationContext) }
    val scope = rememberCoroutineScope()

    // Each initial value is only what the row shows until its flow first emits. These fallbacks
    // are never written back to a store.
    val sound by store.soundEnabled.collectAsState(true)
    val haptic by store.hapticEnabled.collectAsState(true)
    val preFrames by store.preFrames.collectAsState(8)
    val postFrames by store.postFrames.collectAsState(16)
    val background by store.backgroundMonitoring.collectAsState(false)
    val format by store.captureFormat.collectAsState(CaptureFormat.JPEG_RAW)
    val geotag by store.geotagEnabled.collectAsState(false)
    val resolution by store.eventResolution.collectAsState(EventResolution.DEFAULT)
    val saveVideo by store.saveVideo.collectAsState(false)
    val extraFrames by store.videoExtraFrames.collectAsState(0)
    val videoFps by store.videoFps.collectAsState(12)
    val targetFps by store.targetFps.collectAsState(0)
    val screenMode by store.screenMode.collectAsState(ScreenMode.SYSTEM)
    val framing by store.previewFraming.collectAsState(PreviewFraming.ORIGINAL)
    // Two separate flags: unlocked, from SettingsStore, gates premium resolutions and video
    // saving, while entitled, from EntitlementStore, only picks the premium status text.
    val unlocked by store.isEntitled.collectAsState(false)
    val entitled by entitlementStore.entitled.collectAsState(false)

    // Queried once and remembered, so these lists do not change while the screen stays composed.
    val resolutions = remember { EventResolutionSupport.supported(context) }
    val maxFps = remember { CameraFpsSupport.maxRequestableFps(context) }
    // Example: with maxFps 60 the choices are 0, 15, 24, 30, 60. Because the filter is strictly
    // below, the maximum appears only once. With maxFps under 15 the list is just 0 and maxFps.
    val targetChoices = remember(maxFps) { listOf(0) + TARGET_FPS_STEPS.filter { it < maxFps } + maxFps }

    // Turning geotag on asks for location; a denial leaves it off.
    val location = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        scope.launch {
            // A single grant, fine or coarse, is enough. An empty result map makes any() false,
            // which takes the disable path.
            if (result.values.any { it }) applyGeotagEnabled(store, true) else DisableGeotagAction(store)(this)
        }
    }
    // Evaluated on every recomposition rather than remembered, so it reflects the permission state
    // at that moment.
    val locationGranted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = { SettingsScreenBackButton(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0B0E14),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                ),
            )
        },
        containerColor = Color.Black,
    ) { inner ->
        Column(
            Modifier.padding(inner).fillMaxSize().background(Color.Black).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows appear in this order, grouped by the Section headers.
            Section(R.string.settings_section_detection)
            SwitchRow(R.string.settings_sound_title, R.string.settings_sound_summary, sound) {
                scope.launch { SetSoundEnabledAction(store, it)(this) }
            }
            SwitchRow(R.string.settings_haptic_title, R.string.settings_haptic_summary, haptic) {
                scope.launch { applyHapticEnabled(store, it) }
            }
            // The options list fixes what can be picked, and the label lambda formats both the
            // menu entries and the current value.
            ChoiceRow(R.string.settings_pre_frames_title, R.string.settings_pre_frames_summary, PRE_FRAME_CHOICES, preFrames, { IntChooserRowFrames(it) }) {
                scope.launch { applyPreFrames(store, it) }
            }
            ChoiceRow(R.string.settings_post_frames_title, R.string.settings_post_frames_summary, POST_FRAME_CHOICES, postFrames, { IntChooserRowFrames(it) }) {
                scope.launch { applyPostFrames(store, it) }
            }
            SwitchRow(R.string.settings_background_title, R.string.settings_background_summary, background) {
                scope.launch { SetBackgroundMonitoringAction(store, it)(this) }
            }

            Section(R.string.settings_section_capture)
            ChoiceRow(R.string.settings_format_title, R.string.settings_format_summary, CaptureFormat.values().toList(), format, { stringResource(formatLabel(it)) }) {
                scope.launch { SetCaptureFormatAction(store, it)(this) }
            }
            // On means one of two paths. If a location permission is already held, true is applied
            // at once. Otherwise the permission dialog opens and the launcher callback decides.
            // Either way the switch keeps showing the stored geotag value until the store emits.
            SwitchRow(R.string.settings_geotag_title, R.string.settings_geotag_summary, geotag) { on ->
                when {
                    !on -> scope.launch { DisableGeotagAction(store)(this) }
                    locationGranted -> scope.launch { applyGeotagEnabled(store, true) }
                    else -> location.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }
            }
            if (!locationGranted) Note(R.string.perm_location_optional)
            // Appended after the name of every premium resolution, separated by " · ".
            val pro = stringResource(R.string.settings_resolution_pro)
            ChoiceRow(
                R.string.settings_resolution_title, R.string.settings_resolution_summary, resolutions, resolution,
                { stringResource(resolutionLabel(it)) + if (it.premium) " · $pro" else "" },
            ) { res ->
                // Premium resolutions are only taken with premium.
                if (!res.premium || unlocked) scope.launch { applyEventResolution(store, res) }
            }
            // enabled = unlocked greys the switch and blocks the row's toggle. The callback
            // repeats the same check before applying.
            SwitchRow(R.string.settings_video_title, R.string.settings_video_summary, saveVideo, enabled = unlocked) {
                if (unlocked) scope.launch { applySaveVideo(store, it) }
            }
            // Unlike the video switch, the extra-frame and video-rate rows are not gated on
            // unlocked.
            ChoiceRow(R.string.settings_video_extra_title, R.string.settings_video_extra_summary, EXTRA_FRAME_CHOICES, extraFrames, { IntChooserRowFrames(it) }) {
                scope.launch { applyVideoExtraFrames(store, it) }
            }
            ChoiceRow(R.string.settings_video_fps_title, R.string.settings_video_fps_summary, VIDEO_FPS_CHOICES, videoFps, { FpsValueLabel(it) }) {
                scope.launch { applyVideoFps(store, it) }
            }
            val maxSuffix = stringResource(R.string.fps_max_suffix)
            val auto = stringResource(R.string.fps_auto)
            // Example: with maxFps 60, the 60 entry reads its fps label plus the max suffix, and 0
            // reads the auto text.
            ChoiceRow(
                R.string.settings_fps_title, R.string.settings_fps_summary, targetChoices, targetFps,
                { if (it == 0) auto else FpsValueLabel(it) + if (it == maxFps) " $maxSuffix" else "" },
            ) {
                scope.launch { applyTargetFps(store, it) }
            }

            Section(R.string.settings_section_preview)
            ChoiceRow(R.string.settings_screen_title, R.string.settings_screen_summary, ScreenMode.values().toList(), screenMode, { stringResource(screenModeLabel(it)) }) {
                scope.launch { SetScreenModeAction(store, it)(this) }
            }
            ChoiceRow(R.string.settings_framing_title, R.string.settings_framing_summary, PreviewFraming.values().toList(), framing, { stringResource(framingLabel(it)) }) {
                scope.launch { SetPreviewFramingAction(store, it)(this) }
            }

            Section(R.string.settings_section_premium)
            // onRedeem must answer synchronously. The code is checked on the spot with
            // PromoCode.isValid and the grant is only launched afterwards, so the field can show
            // the invalid message without waiting for the store.
            PremiumSection(entitled, onRedeem = { code ->
                val valid = PromoCode.isValid(code)
                if (valid) scope.launch { GrantPromoEntitlement(entitlementStore)(this) }
                valid
            }, onBuy = {
                scope.launch { if (BillingStandIn.purchasePremium()) entitlementStore.grant("purchase") }
            })

            Section(R.string.settings_section_about)
            // The version name comes from the build, not from a store.
            Text(stringResource(R.string.settings_version, BuildConfig.VERSION_NAME), color = Color.White)
        }
    }
}

@Composable
private fun PremiumSection(entitled: Boolean, onRedeem: (String) -> Boolean, onBuy: () -> Unit) {
    // When Entitlements.ENFORCED is true, entitled chooses active or free. Otherwise the two
    // testing texts are used. The combined branch must come first, or every enforced user would
    // read as free.
    val status = when {
        Entitlements.ENFORCED && entitled -> R.string.premium_status_active
        Entitlements.ENFORCED -> R.string.premium_status_free
        entitled -> R.string.premium_status_testing_entitled
        else -> R.string.premium_status_testing
    }
    Text(stringResource(status), color = Color(0xFFFFD23A))
    // Both values live only inside this section. Typing clears invalid, so the error refers to the
    // last submitted text only.
    var code by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }
    Title(R.string.premium_redeem_title, R.string.premium_redeem_summary)
    OutlinedTextField(
        value = code,
        onValueChange = { code = it; invalid = false },
        placeholder = { Text(stringResource(R.string.premium_redeem_hint)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // invalid is the negation of the callback's answer. An empty field is still passed on as "".
    Button(onClick = { invalid = !onRedeem(code) }) { Text(stringResource(R.string.premium_redeem_apply)) }
    if (invalid) Text(stringResource(R.string.premium_redeem_invalid), color = Color(0xFFFF6B6B))
    // The whole block is the buy target, so tapping its title starts the purchase.
    Column(Modifier.fillMaxWidth().clickable(onClick = onBuy).padding(vertical = 6.dp)) {
        Title(R.string.premium_buy_title, R.string.premium_buy_summary)
    }
}

@Composable
private fun Section(title: Int) {
    Text(stringResource(title), color = Color(0xFF7FB2FF), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp))
}

@Composable
private fun Title(title: Int, summary: Int) {
    Column {
        Text(stringResource(title), color = Color.White, style = MaterialTheme.typography.bodyLarge)
        Text(stringResource(summary), color = Color(0xFF8B949E), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Note(text: Int) {
    Text(stringResource(text), color = Color(0xFF8B949E), style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun SwitchRow(title: Int, summary: Int, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // The whole row is the switch, so its title toggles it too.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) { Title(title, summary) }
        // With onCheckedChange null the Switch only displays the state, so a tap is handled once,
        // by the row's toggleable.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/** A row showing the current value; tapping it opens the choices. */
@Composable
private fun <T> ChoiceRow(
    title: Int,
    summary: Int,
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
) {
    // Each row keeps its own open flag, and the Box anchors the DropdownMenu to the row.
    var open by remember { mutableStateOf(false) }
    Box {
        Row(Modifier.fillMaxWidth().clickable { open = true }, verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Title(title, summary) }
            Text(label(selected), color = Color(0xFFFFD23A))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(label(option)) }, onClick = { open = false; onSelect(option) })
            }
        }
    }
}

/**
 * Each label mapper is an exhaustive when with no else branch, so a new enum constant fails to
 * compile until it gets a string.
 */
private fun formatLabel(f: CaptureFormat) = when (f) {
    CaptureFormat.JPEG -> R.string.format_jpeg
    CaptureFormat.PNG -> R.string.format_png
    CaptureFormat.RAW -> R.string.format_raw
    CaptureFormat.JPEG_RAW -> R.string.format_jpeg_raw
    CaptureFormat.PNG_RAW -> R.string.format_png_raw
}

private fun resolutionLabel(r: EventResolution) = when (r) {
    EventResolution.VGA -> R.string.res_vga
    EventResolution.HD -> R.string.res_hd
    EventResolution.FHD -> R.string.res_fhd
    EventResolution.QHD -> R.string.res_qhd
    EventResolution.UHD -> R.string.res_uhd
}

private fun screenModeLabel(m: ScreenMode) = when (m) {
    ScreenMode.SYSTEM -> R.string.screen_mode_system
    ScreenMode.KEEP_ON -> R.string.screen_mode_keep_on
    ScreenMode.KEEP_ON_DIM -> R.string.screen_mode_keep_on_dim
}

private fun framingLabel(f: PreviewFraming) = when (f) {
    PreviewFraming.ORIGINAL -> R.string.framing_original
    PreviewFraming.FULL_SCREEN -> R.string.framing_full_screen
    PreviewFraming.RATIO_3_4 -> R.string.framing_3_4
    PreviewFraming.RATIO_9_16 -> R.string.framing_9_16
}
