/*
 * Hosts the real-sensor management screen for one SensorsScope. It gets a RealSensorsFeature from
 * the supplied suspend function, copies the feature's five flows into Compose state, and turns
 * that state into a calibration screen or a SensorsScreen model. The activity lifecycle drives the
 * route: ON_START enters the route, opens the management lease and runs one refresh per
 * acquisition, while ON_STOP and disposal clear transient selections and close the lease. User
 * commands go through a single-flight runner, so only one feature call runs at a time, and
 * Bluetooth actions pass through a runtime permission request first. Every remembered value is
 * keyed on the scope, so a new scope starts from fresh state.
 */
package com.renrerel.aigym.feature.sensors.ui

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.renrerel.aigym.core.ble.BleAdapterState
import com.renrerel.aigym.core.ble.BleIdentityDiscoveryScope
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.ble.ScopedPeripheralSnapshot
import com.renrerel.aigym.core.ble.SensorAdvisorySnapshot
import com.renrerel.aigym.core.ble.SensorConnectionIssue
import com.renrerel.aigym.core.capture.CaptureMode
import com.renrerel.aigym.feature.sensors.RealSensorCalibrationSnapshot
import com.renrerel.aigym.feature.sensors.RealSensorsFeature
import com.renrerel.aigym.feature.sensors.SensorsBindingState
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.sensors.SensorsUiState
import com.renrerel.aigym.feature.sensors.calibration.ManualSensorCalibrationState
import com.renrerel.aigym.telemetry.SensorSide
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Matches a display name made of a fixed prefix, an uppercase-alphanumeric middle and a -L suffix;
 * automaticSensorSelection uses it to pick the default left sensor.
 */
private val WTGYM_LEFT = Regex("""^WTGYM-[A-Z0-9]+-L$""")
/**
 * Right-side counterpart of WTGYM_LEFT, requiring a -R suffix.
 */
private val WTGYM_RIGHT = Regex("""^WTGYM-[A-Z0-9]+-R$""")

/**
 * Composable entry point for one scope. acquire may return null, throw, or return a feature whose
 * scope differs from the requested one; all three lead to the unavailable screen with a retry
 * action. onManagementOpen and onManagementClose are called in strict alternation through the
 * lease flag, and onExit or onContinueTraining run only after the host has told the feature to
 * leave the route.
 */
@Composable
fun RealSensorsRouteHost(
    scope: SensorsScope,
    acquire: suspend (SensorsScope) -> RealSensorsFeature?,
    onManagementOpen: (SensorsScope) -> Unit = {},
    onManagementClose: (SensorsScope) -> Unit = {},
    onExit: () -> Unit,
    onContinueTraining: () -> Unit,
) {
    val context = LocalContext.current
    // Null when the context chain holds no ComponentActivity; then no lifecycle observer is
    // installed, routeActive stays false and every command and permission action is ignored.
    val activity = context.componentActivity()
    val coroutineScope = rememberCoroutineScope()

    // Incremented on each successful acquisition and used as a key of the collector effects and
    // the lifecycle observer. Each acquisition therefore gets fresh collectors and a fresh
    // observer, even if acquire hands back the same instance.
    var acquisitionLifetime by remember(scope) { mutableStateOf(0L) }
    var feature by remember(scope) { mutableStateOf<RealSensorsFeature?>(null) }
    var storeState by remember(scope) { mutableStateOf<SensorsUiState?>(null) }
    var controllerState by remember(scope) { mutableStateOf<SensorsControllerState?>(null) }
    var isSearching by remember(scope) { mutableStateOf(false) }
    var advisorySnapshot by remember(scope) { mutableStateOf<SensorAdvisorySnapshot?>(null) }
    var calibrationSnapshot by remember(scope) { mutableStateOf<RealSensorCalibrationSnapshot?>(null) }
    var unavailable by remember(scope) { mutableStateOf(false) }
    var leftSelection by remember(scope) { mutableStateOf<String?>(null) }
    var rightSelection by remember(scope) { mutableStateOf<String?>(null) }
    var activationCode by remember(scope) { mutableStateOf("") }
    var reassignVisible by remember(scope) { mutableStateOf(false) }
    var operationFailed by remember(scope) { mutableStateOf(false) }
    // Single-flight guard for runSingleFlight; it is also passed to the model as isSubmitting,
    // which shows progress on the assignment and swap views.
    var commandInFlight by remember(scope) { mutableStateOf(false) }
    var permissionAttempted by remember(scope) { mutableStateOf(false) }
    var permissionDenied by remember(scope) { mutableStateOf(false) }
    // True only between ON_START and ON_STOP or disposal for the current feature; commands,
    // permission results and the calibration screen all require it.
    var routeActive by remember(scope) { mutableStateOf(false) }
    // The action to resume once the permission dialog returns; it is cleared after every result
    // and whenever the route stops.
    var permissionAction by remember(scope) { mutableStateOf<PermissionAction?>(null) }
    // Set on each acquisition and consumed by the first ON_START, so refresh runs once per
    // acquisition rather than on every return to the foreground.
    var initialRefreshPending by remember(scope) { mutableStateOf(false) }
    // Bumped by retryAcquisition; being a key of the acquisition effect, each bump reruns acquire.
    var acquireAttempt by remember(scope) { mutableStateOf(0) }
    // Keeps the open and close callbacks paired: repeated ON_START or ON_STOP events cannot call
    // either one twice in a row.
    var managementLeaseOpen by remember(scope) { mutableStateOf(false) }

    fun openManagementLease() {
        if (!managementLeaseOpen) {
            managementLeaseOpen = true
            onManagementOpen(scope)
        }
    }

    fun closeManagementLease() {
        if (managementLeaseOpen) {
            managementLeaseOpen = false
            onManagementClose(scope)
        }
    }

    // Runs one feature command at a time, only while the route is active for this scope.
    fun runSingleFlight(block: suspend (RealSensorsFeature) -> Unit) {
        // Captures the feature instance so the launched block works on the instance that passed
        // the checks, even if feature changes while it runs.
        val current = feature
        // A request is dropped silently if any check fails; for example, a double tap on submit
        // while create is running sends only one create.
        if (current != null && !commandInFlight && routeActive && current.scope == scope) {
            commandInFlight = true
            // Clears an earlier failure so the model can leave BindingFailed while the new command
            // runs.
            operationFailed = false
            coroutineScope.launch {
                try {
                    block(current)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Any other exception makes realSensorsModel return BindingFailed until the
                    // next command or retry clears the flag.
                    operationFailed = true
                } finally {
                    // Released in finally, so the guard also reopens after a failure or
                    // cancellation.
                    commandInFlight = false
                }
            }
        }
    }

    // Rechecks route, scope and the STARTED state because it is also reached from the permission
    // result callback, which can arrive after the activity moved on. The action still goes through
    // runSingleFlight and is dropped if another command is in flight.
    fun performPermissionAction(action: PermissionAction) {
        val current = feature
        if (routeActive &&
            current != null &&
            current.scope == scope &&
            activity != null &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            when (action) {
                PermissionAction.Search -> runSingleFlight { target -> target.startSearch() }
                PermissionAction.Reconnect -> runSingleFlight { target -> target.reconnectBoundPair() }
            }
        }
    }

    // Tears the current feature down (calibration closed, route left) and resets the visible
    // state, so the loading screen shows until the next acquisition completes.
    fun retryAcquisition() {
        feature?.closeCalibration()
        feature?.leaveRoute()
        routeActive = false
        permissionAction = null
        leftSelection = null
        rightSelection = null
        activationCode = ""
        reassignVisible = false
        operationFailed = false
        storeState = null
        controllerState = null
        isSearching = false
        advisorySnapshot = null
        calibrationSnapshot = null
        // Nulling feature changes the keys of the collector effects and the lifecycle
        // DisposableEffect, which cancels the old collectors and removes the old observer before
        // the next acquire runs.
        feature = null
        unavailable = false
        acquireAttempt += 1
    }

    // Reruns whenever scope, the acquire function instance or acquireAttempt changes; cancellation
    // of a previous run is rethrown rather than shown as unavailable.
    LaunchedEffect(scope, acquire, acquireAttempt) {
        unavailable = false
        advisorySnapshot = null
        calibrationSnapshot = null
        try {
            val acquired = acquire(scope)
            // A feature acquired for a different scope is treated like a null result.
            if (acquired != null && acquired.scope == scope) {
                // Set before feature is assigned, so the observer installed for the new feature
                // sees the pending flag on its first ON_START.
                initialRefreshPending = true
                acquisitionLifetime += 1L
                feature = acquired
            } else {
                unavailable = true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            unavailable = true
        }
    }

    // Each flow is collected in its own effect keyed by the feature and its lifetime; switching
    // features cancels the old collectors. With a null feature the effect ends at once and the
    // last values stay until something else resets them.
    LaunchedEffect(feature, acquisitionLifetime) {
        feature?.storeState?.collect { storeState = it }
    }
    LaunchedEffect(feature, acquisitionLifetime) {
        feature?.connectionState?.collect { controllerState = it }
    }
    LaunchedEffect(feature, acquisitionLifetime) {
        feature?.isSearching?.collect { isSearching = it }
    }
    LaunchedEffect(feature, acquisitionLifetime) {
        feature?.advisoryState?.collect { advisorySnapshot = it }
    }
    LaunchedEffect(feature, acquisitionLifetime) {
        feature?.calibrationState?.collect { calibrationSnapshot = it }
    }

    // Derived on every recomposition. RealCandidate is a data class, so the effect key compares
    // lists by content and the automatic selection reruns only when the candidate set really
    // changes.
    val discovered = controllerState.scopedCandidates(scope)
    LaunchedEffect(scope, discovered) {
        // Passing the current choices keeps a user selection while that sensor is still
        // discovered; a vanished one is replaced by the defaults.
        val selection = automaticSensorSelection(discovered, leftSelection, rightSelection)
        leftSelection = selection.left
        rightSelection = selection.right
    }

    // The result can arrive after the route stopped or the feature changed. The pending action
    // therefore runs only if the route is still active, the feature still has this scope and the
    // activity is started. Otherwise it is dropped.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        permissionAttempted = true
        // A permission missing from the result map counts as not granted, so every required
        // permission must be explicitly true.
        val granted = requiredBluetoothPermissions().all { permission -> result[permission] == true }
        // If the grant arrives while the route is inactive or the feature changed, the code falls
        // through: the pending action is dropped and permissionDenied keeps its previous value.
        if (granted && routeActive) {
            val currentActivity = activity
            if (
                feature?.scope == scope &&
                currentActivity != null &&
                currentActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            ) {
                permissionDenied = false
                // Runs the stored action before clearing it; performPermissionAction repeats the
                // route and lifecycle checks.
                permissionAction?.let { action -> performPermissionAction(action) }
                permissionAction = null
                return@rememberLauncherForActivityResult
            }
        }
        if (!granted) permissionDenied = true
        permissionAction = null
    }

    // Does nothing unless the route is active for this scope. With permissions already held, the
    // action runs at once without a dialog.
    fun requestPermissionFor(action: PermissionAction) {
        if (!routeActive) return
        if (feature?.scope != scope) return
        // Stored before any dialog so the launcher callback knows what to resume.
        permissionAction = action
        if (hasBluetoothPermissions(context)) {
            performPermissionAction(action)
            permissionAction = null
            return
        }
        permissionAttempted = true
        permissionLauncher.launch(requiredBluetoothPermissions())
    }

    // Installs the lifecycle observer for the current feature and activity; a new feature,
    // activity or acquisition lifetime disposes the old observer first.
    DisposableEffect(feature, activity, acquisitionLifetime) {
        val current = feature
        if (current != null && activity != null) {
            val observer = object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    when (event) {
                        Lifecycle.Event.ON_START -> {
                            // The feature enters the route before routeActive becomes true, so no
                            // command can reach it earlier.
                            current.enterRoute()
                            routeActive = true
                            openManagementLease()
                            // Permissions granted meanwhile, for example in system settings, clear
                            // the denied state when the screen returns.
                            if (hasBluetoothPermissions(context)) {
                                permissionAttempted = false
                                permissionDenied = false
                            }
                            if (initialRefreshPending) {
                                initialRefreshPending = false
                                coroutineScope.launch {
                                    try {
                                        // The refresh bypasses runSingleFlight, so it does not
                                        // block user commands; a failure only sets
                                        // operationFailed, which makes the model show
                                        // BindingFailed.
                                        current.refresh()
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (error: Exception) {
                                        operationFailed = true
                                    }
                                }
                            }
                        }

                        // Clears the side choices, activation code and snapshots, so a return to
                        // the screen starts from fresh automatic selection and waits for new
                        // snapshot emissions.
                        Lifecycle.Event.ON_STOP -> {
                            routeActive = false
                            permissionAction = null
                            leftSelection = null
                            rightSelection = null
                            activationCode = ""
                            advisorySnapshot = null
                            calibrationSnapshot = null
                            closeManagementLease()
                        }

                        else -> Unit
                    }
                }
            }
            // AndroidX lifecycle registration replays events up to the current state, so when the
            // activity is already started ON_START fires here and the route becomes active at
            // once.
            activity.lifecycle.addObserver(observer)
            // Disposal does the ON_STOP cleanup and also closes calibration on the departing
            // feature.
            onDispose {
                activity.lifecycle.removeObserver(observer)
                routeActive = false
                permissionAction = null
                leftSelection = null
                rightSelection = null
                activationCode = ""
                advisorySnapshot = null
                calibrationSnapshot = null
                current.closeCalibration()
                closeManagementLease()
            }
        } else {
            // Without an observer the route never opened, so only calibration and the transient
            // fields need resetting.
            onDispose {
                current?.closeCalibration()
                routeActive = false
                permissionAction = null
                leftSelection = null
                rightSelection = null
                activationCode = ""
            }
        }
    }

    // Unavailable screen: its only active callback, onRetryBinding, maps to retryAcquisition, and
    // the exit callbacks call onExit.
    if (unavailable) {
        RealSensorsChrome()
        SensorsScreen(
            model = SensorsScreenModel.BindingFailed("Датчики сейчас недоступны."),
            callbacks = unavailableCallbacks(onExit = onExit, onRetry = ::retryAcquisition),
        )
        return
    }

    val currentFeature = feature
    val currentState = storeState
    val currentController = controllerState
    // The loading screen stays until the feature and both the store and controller states have
    // emitted at least once.
    if (currentFeature == null || currentState == null || currentController == null) {
        RealSensorsChrome()
        SensorsScreen(model = SensorsScreenModel.Loading, callbacks = loadingCallbacks(onExit))
        return
    }

    // Advisories are shown only when the snapshot matches this scope and the exact bound lease;
    // otherwise the list is empty.
    val advisories = advisorySnapshot
        ?.takeIf { it.belongsTo(scope, currentState) }
        ?.toPresentation()
        .orEmpty()
    val model = realSensorsModel(
        state = currentState,
        controller = currentController,
        expectedScope = scope,
        isSearching = isSearching,
        permissionDenied = permissionDenied,
        operationFailed = operationFailed,
        candidates = discovered,
        leftSelection = leftSelection,
        rightSelection = rightSelection,
        activationCode = activationCode,
        isSubmitting = commandInFlight,
        isReassignVisible = reassignVisible,
        advisories = advisories,
    )
    // The calibration screen replaces the sensors screen only while the route is active, the
    // controller is open for this scope and the lease matches the binding. A Withdrawn or Closed
    // calibration state maps to null and falls back to the sensors screen.
    val calibration = calibrationSnapshot
        ?.takeIf {
            routeActive &&
                currentController.isOpenFor(scope) &&
                currentState.hasExactBoundLease(scope)
        }
        ?.toPresentation()

    RealSensorsChrome()
    if (calibration != null) {
        SensorCalibrationScreen(
            presentation = calibration,
            callbacks = object : SensorCalibrationCallbacks {
                // Calibration callbacks call the feature directly, outside runSingleFlight and
                // without the routeActive check.
                override fun onContinue() = currentFeature.beginCalibration()
                override fun onCalibrate() = currentFeature.runCalibration()
                override fun onRetry() = currentFeature.retryCalibration()
                override fun onClose() = currentFeature.closeCalibration()
            },
        )
    } else {
        SensorsScreen(
            model = model,
            callbacks = object : SensorsScreenCallbacks {
                override fun onBack() {
                    currentFeature.closeCalibration()
                    currentFeature.leaveRoute()
                    onExit()
                }

                // Unlike onBack, onLater leaves the route without closing calibration.
                override fun onLater() {
                    currentFeature.leaveRoute()
                    onExit()
                }

                override fun onAddDevice() {
                    reassignVisible = true
                }

                override fun onAllowBluetooth() {
                    // Reconnects only when a bound state also has a lease; any other state starts
                    // a fresh search.
                    val action = if (storeState?.binding is SensorsBindingState.Bound && storeState?.lease != null) {
                        PermissionAction.Reconnect
                    } else {
                        PermissionAction.Search
                    }
                    requestPermissionFor(action)
                }

                override fun onStartSearch() {
                    requestPermissionFor(PermissionAction.Search)
                }

                // Clears the side choices and code, then starts a search through the permission
                // gate.
                override fun onReidentifySides() {
                    leftSelection = null
                    rightSelection = null
                    activationCode = ""
                    requestPermissionFor(PermissionAction.Search)
                }

                override fun onRetryBinding() {
                    val latestState = checkNotNull(storeState)
                    val latestController = checkNotNull(controllerState)
                    // Scope, controller or lease mismatches need a new feature, so the whole
                    // acquisition is repeated; other failures, such as a binding error, are
                    // retried on the current feature.
                    if (requiresAcquisitionRetry(latestState, latestController, scope)) {
                        retryAcquisition()
                    } else {
                        runSingleFlight { target -> target.retryBinding() }
                    }
                }

                override fun onOpenReassign() {
                    reassignVisible = true
                }

                override fun onCloseReassign() {
                    reassignVisible = false
                }

                override fun onSwapSides() {
                    // The reassign sheet is hidden whether or not runSingleFlight accepted the
                    // command.
                    runSingleFlight(OnSwapSides())
                    reassignVisible = false
                }

                override fun onOpenSystemSettings() {
                    // When the model reports Bluetooth off, the Bluetooth settings open; in every
                    // other case the app details page opens so permissions can be granted.
                    if (model is SensorsScreenModel.BluetoothOff) context.openBluetoothSettings()
                    else context.openAppSettings()
                }

                override fun onGoHome() {
                    currentFeature.closeCalibration()
                    currentFeature.leaveRoute()
                    onExit()
                }

                override fun onReconnectAdvisory(id: String) {
                    // The snapshot is checked against the latest state again before an issue is
                    // looked up by id; ids that are stale or unknown are ignored.
                    val snapshot = advisorySnapshot ?: return
                    if (!snapshot.belongsTo(scope, checkNotNull(storeState))) return
                    val issue = snapshot.issues.firstOrNull { it.id == id } ?: return
                    runSingleFlight { target -> launchReconnectAdvisory(target, issue) }
                }

                override fun onContinueTraining() {
                    currentFeature.closeCalibration()
                    currentFeature.leaveRoute()
                    onContinueTraining.invoke()
                }

                override fun onContinueRecording() = Unit

                override fun onSaveRecordingAsIs() = Unit

                override fun onOpenCalibration(id: String) {
                    val snapshot = advisorySnapshot ?: return
                    if (!snapshot.belongsTo(scope, checkNotNull(storeState))) return
                    // Reverses the id format built in toPresentation, e.g. side LEFT matches id
                    // "calibration.left".
                    val side = snapshot.suspectSides.keys
                        .firstOrNull { "calibration." + it.name.lowercase(Locale.ROOT) == id }
                        ?: return
                    runSingleFlight { target -> launchOpenCalibration(target, side) }
                }

                override fun onSelectLeft(serial: String) {
                    // Only a discovered serial that differs from the other side's current choice
                    // is accepted; the comparison is case-sensitive.
                    if (serial in discovered.map(RealCandidate::serial) && serial != rightSelection) {
                        leftSelection = serial
                    }
                }

                override fun onSelectRight(serial: String) {
                    if (serial in discovered.map(RealCandidate::serial) && serial != leftSelection) {
                        rightSelection = serial
                    }
                }

                override fun onActivationCodeChanged(value: String) {
                    activationCode = value
                }

                override fun onSubmitAssignment() {
                    // Submission revalidates: both sides chosen, different, and still discovered,
                    // otherwise nothing is sent.
                    val left = leftSelection ?: return
                    val right = rightSelection ?: return
                    if (left == right ||
                        left !in discovered.map(RealCandidate::serial) ||
                        right !in discovered.map(RealCandidate::serial)
                    ) {
                        return
                    }
                    runSingleFlight { target ->
                        target.create(left, right, activationCode)
                    }
                }
            },
        )
    }
}

/**
 * Builds the screen model through ordered checks where the first match wins. For example,
 * Bluetooth being unavailable beats a denied permission, and a denied permission beats a pending
 * state.
 */
private fun realSensorsModel(
    state: SensorsUiState,
    controller: SensorsControllerState,
    expectedScope: SensorsScope,
    isSearching: Boolean,
    permissionDenied: Boolean,
    operationFailed: Boolean,
    candidates: List<RealCandidate>,
    leftSelection: String?,
    rightSelection: String?,
    activationCode: String,
    isSubmitting: Boolean,
    isReassignVisible: Boolean,
    advisories: List<SensorAdvisoryPresentation>,
): SensorsScreenModel {
    // Adapter and peripheral data are used only from an Open controller whose scope equals the
    // expected one.
    val open = (controller as? SensorsControllerState.Open)?.takeIf { it.scope == expectedScope }
    val adapterState = open?.adapter
    if (adapterState is BleAdapterState.BluetoothUnavailable) {
        return SensorsScreenModel.BluetoothOff
    }
    if (permissionDenied) return SensorsScreenModel.PermissionDenied
    // An adapter that still needs permission shows Setup, where the user can request it, rather
    // than the denied screen.
    if (adapterState is BleAdapterState.PermissionRequired) return SensorsScreenModel.Setup
    if (controller is SensorsControllerState.Closed || controller is SensorsControllerState.Withdrawn) {
        return SensorsScreenModel.BindingFailed(
            "Не удалось подтвердить доступ к датчикам.",
        )
    }
    if (state.scope != expectedScope) {
        return SensorsScreenModel.BindingFailed("Привязка датчиков сейчас недоступна.")
    }
    if (state.pending || state.binding is SensorsBindingState.Loading) {
        return SensorsScreenModel.Loading
    }
    // A failed local command takes precedence over a valid binding, so the screen shows
    // BindingFailed until a retry clears the flag.
    if (operationFailed || state.binding is SensorsBindingState.Error) {
        return SensorsScreenModel.BindingFailed("Привязку не удалось обновить.")
    }

    val binding = state.binding
    if (binding is SensorsBindingState.Bound) {
        val lease = state.lease
            ?: return SensorsScreenModel.BindingFailed(
                "Не удалось подтвердить привязку датчиков.",
            )
        // The lease must carry the same binding value and kit as the selected state; any mismatch
        // is shown as an unconfirmed binding.
        if (lease.binding != binding.value || lease.kit.id != state.selectedKitId) {
            return SensorsScreenModel.BindingFailed(
                "Не удалось подтвердить привязку датчиков.",
            )
        }
        // With no matching Open controller the list is empty, so both cards show as disconnected
        // and without battery text.
        val peripherals = open?.peripherals.orEmpty()
        return SensorsScreenModel.Ready(
            left = boundCard(
                sideLabel = "L",
                serialNumber = binding.value.leftSensorSerial,
                side = BoundSide.LEFT,
                peripherals = peripherals,
                expectedScope = expectedScope,
            ),
            right = boundCard(
                sideLabel = "R",
                serialNumber = binding.value.rightSensorSerial,
                side = BoundSide.RIGHT,
                peripherals = peripherals,
                expectedScope = expectedScope,
            ),
            advisories = advisories,
            isSwapping = isSubmitting,
            reassignVisible = isReassignVisible,
        )
    }

    // Binding states other than Bound and NotBound are shown as loading.
    if (binding !is SensorsBindingState.NotBound) return SensorsScreenModel.Loading
    if (!isSearching) return SensorsScreenModel.Setup

    // canSubmit requires two different selections that are both still in the candidate list, the
    // same rule onSubmitAssignment enforces.
    val selectedSet = listOfNotNull(leftSelection, rightSelection)
    return SensorsScreenModel.Assignment(
        candidates = candidates.map { candidate ->
            SensorCandidateModel(candidate.serial, candidate.displayName, candidate.batteryPercent)
        },
        leftSerial = leftSelection,
        rightSerial = rightSelection,
        activationCode = activationCode,
        canSubmit = leftSelection != null &&
            rightSelection != null &&
            leftSelection != rightSelection &&
            selectedSet.all { serial -> candidates.any { it.serial == serial } },
        isSubmitting = isSubmitting,
    )
}

/**
 * Mirrors the lease and scope checks of realSensorsModel. Closed or withdrawn controllers, a scope
 * mismatch, a Bound state without a lease, or a mismatched lease need a new acquisition; NotBound,
 * loading and error states return false and are retried on the feature.
 */
private fun requiresAcquisitionRetry(
    state: SensorsUiState,
    controller: SensorsControllerState,
    expectedScope: SensorsScope,
): Boolean {
    if (controller is SensorsControllerState.Closed || controller is SensorsControllerState.Withdrawn) return true
    if (state.scope != expectedScope) return true
    val bound = state.binding as? SensorsBindingState.Bound ?: return false
    val lease = state.lease ?: return true
    return lease.binding != bound.value || lease.kit.id != state.selectedKitId
}

/**
 * Looks up the live peripheral for a bound side by discovery scope, exact identifier
 * (case-sensitive) and assigned side. Without a match the card shows the serial as disconnected
 * and with no battery.
 */
private fun boundCard(
    sideLabel: String,
    serialNumber: String,
    side: BoundSide,
    peripherals: List<ScopedPeripheralSnapshot>,
    expectedScope: SensorsScope,
): SensorCardModel {
    val peripheral = peripherals.firstOrNull {
        it.scope.matches(expectedScope) &&
            it.bindingIdentifier == serialNumber &&
            it.assignedSide == side
    }
    // A battery value of 80 becomes "80%"; a missing peripheral or value gives null.
    val battery = peripheral?.batteryPercent?.let { "$it%" }
    return SensorCardModel(
        sideLabel = sideLabel,
        serial = serialNumber,
        batteryText = battery,
        connected = peripheral?.isConnected == true,
    )
}

/**
 * All three fields, account, athlete and session generation, must be equal.
 */
private fun BleIdentityDiscoveryScope.matches(expectedScope: SensorsScope): Boolean =
    accountScopeKey == expectedScope.accountId &&
        athleteId == expectedScope.athleteId &&
        generation == expectedScope.sessionGeneration

/**
 * True only when every check holds: the state is Bound with a lease for this scope and kit, and
 * the snapshot's authority names the same kit, the same pair (compared ignoring case), a REAL
 * capture owner for this account and athlete, and the same session generation.
 */
private fun SensorAdvisorySnapshot.belongsTo(
    expectedScope: SensorsScope,
    state: SensorsUiState,
): Boolean {
    val bound = state.binding as? SensorsBindingState.Bound ?: return false
    val lease = state.lease ?: return false
    val authorityKitId = authority.kitId
    // The lease kit id must parse as a UUID to be compared with the authority's kit id; an
    // unparseable id makes the snapshot not belong.
    val leaseKitId = runCatching { UUID.fromString(lease.kit.id) }.getOrNull() ?: return false
    return state.scope == expectedScope &&
        state.selectedKitId == lease.kit.id &&
        lease.binding == bound.value &&
        lease.binding.sensorKitId == lease.kit.id &&
        authorityKitId == leaseKitId &&
        authority.pair.leftIdentity.equals(lease.binding.leftSensorSerial, ignoreCase = true) &&
        authority.pair.rightIdentity.equals(lease.binding.rightSensorSerial, ignoreCase = true) &&
        authority.owner.mode == CaptureMode.REAL &&
        authority.owner.canonicalAccountId.equals(expectedScope.accountId, ignoreCase = true) &&
        authority.owner.canonicalAthleteId.equals(expectedScope.athleteId, ignoreCase = true) &&
        authority.sessionGeneration == expectedScope.sessionGeneration
}

/**
 * The same lease consistency checks as belongsTo, without the advisory authority checks.
 */
private fun SensorsUiState.hasExactBoundLease(scope: SensorsScope): Boolean {
    val bound = binding as? SensorsBindingState.Bound ?: return false
    val activeLease = lease ?: return false
    return this.scope == scope &&
        selectedKitId == activeLease.kit.id &&
        activeLease.binding == bound.value &&
        activeLease.binding.sensorKitId == activeLease.kit.id
}

/**
 * A non-Open controller yields null, which never equals a scope, so the result is false.
 */
private fun SensorsControllerState.isOpenFor(scope: SensorsScope): Boolean =
    (this as? SensorsControllerState.Open)?.scope == scope

/**
 * Connection issues come first, in snapshot order, followed by calibration entries sorted by
 * SensorSide ordinal. UNKNOWN sides are left out, and each calibration id has the form
 * "calibration." plus the lowercase side name.
 */
private fun SensorAdvisorySnapshot.toPresentation(): List<SensorAdvisoryPresentation> =
    buildList {
        issues.forEach { add(it.toPresentation()) }
        suspectSides
            .filterKeys { it != SensorSide.UNKNOWN }
            .entries
            .sortedBy { it.key.ordinal }
            .forEach { (side, score) ->
                add(
                    SensorAdvisoryPresentation.Calibration(
                        id = "calibration." + side.name.lowercase(Locale.ROOT),
                        sideLabel = side.calibrationSideLabel(),
                        magnitudeMetersPerSecondSquared = score,
                    ),
                )
            }
    }

/**
 * Each issue kind maps to fixed texts and keeps its own id, so onReconnectAdvisory can find it
 * again; the rate mismatch uses a label that refers to both sensors.
 */
private fun SensorConnectionIssue.toPresentation(): SensorAdvisoryPresentation.Connection =
    when (this) {
        is SensorConnectionIssue.MissingIMU -> SensorAdvisoryPresentation.Connection(
            id = id,
            title = "Датчик перестал отдавать IMU",
            detail = "Запись остановлена до восстановления потока датчика",
            reconnectTitle = "Переподключить",
        )

        is SensorConnectionIssue.MissingQuaternion -> SensorAdvisoryPresentation.Connection(
            id = id,
            title = "Датчик не отдаёт ориентацию",
            detail = "Запись остановлена до восстановления ориентации",
            reconnectTitle = "Переподключить",
        )

        is SensorConnectionIssue.MismatchedRates -> SensorAdvisoryPresentation.Connection(
            id = id,
            title = "Датчики работают с разной частотой",
            detail = "Один датчик отдаёт данные реже второго",
            reconnectTitle = "Переподключить оба",
        )
    }

/**
 * Returns null for Withdrawn and Closed, which tells the host to fall back to the sensors screen.
 */
private fun RealSensorCalibrationSnapshot.toPresentation(): SensorCalibrationPresentation? {
    val label = side.calibrationScreenLabel()
    val presentationState = when (val calibrationState = snapshot.state) {
        ManualSensorCalibrationState.WaitingForStillness -> SensorCalibrationPresentationState.Waiting(
            isStill = snapshot.isSensorStill,
        )

        ManualSensorCalibrationState.Calibrating -> SensorCalibrationPresentationState.Calibrating
        ManualSensorCalibrationState.Verifying -> SensorCalibrationPresentationState.Verifying
        is ManualSensorCalibrationState.Success -> SensorCalibrationPresentationState.Success(
            magnitudeText = String.format(Locale.US, "%.3f", calibrationState.magnitudeG),
        )
        ManualSensorCalibrationState.Warning -> SensorCalibrationPresentationState.Warning
        is ManualSensorCalibrationState.Failure -> SensorCalibrationPresentationState.Failure(calibrationState.reason)
        ManualSensorCalibrationState.Withdrawn,
        ManualSensorCalibrationState.Closed,
        -> return null
    }
    return SensorCalibrationPresentation(label, presentationState)
}

private fun SensorSide.calibrationSideLabel(): String = when (this) {
    SensorSide.LEFT -> "Левый"
    SensorSide.RIGHT -> "Правый"
    SensorSide.UNKNOWN -> "Датчик"
}

/**
 * Appends the sensor noun to the side label from calibrationSideLabel.
 */
private fun SensorSide.calibrationScreenLabel(): String = "${calibrationSideLabel()} датчик"

/**
 * Exit-type callbacks call onExit and every other callback does nothing, so no command can reach a
 * feature while it is absent.
 */
private fun loadingCallbacks(onExit: () -> Unit) = object : SensorsScreenCallbacks {
    override fun onBack() = onExit()
    override fun onLater() = onExit()
    override fun onAddDevice() = Unit
    override fun onContinueRecording() = Unit
    override fun onSaveRecordingAsIs() = Unit
    override fun onGoHome() = onExit()
    override fun onAllowBluetooth() = Unit
    override fun onOpenSystemSettings() = Unit
    override fun onReconnectAdvisory(id: String) = Unit
    override fun onContinueTraining() = Unit
    override fun onOpenCalibration(id: String) = Unit
    override fun onStartSearch() = Unit
    override fun onSelectLeft(serial: String) = Unit
    override fun onSelectRight(serial: String) = Unit
    override fun onActivationCodeChanged(value: String) = Unit
    override fun onSubmitAssignment() = Unit
    override fun onReidentifySides() = Unit
    override fun onRetryBinding() = Unit
    override fun onOpenReassign() = Unit
    override fun onCloseReassign() = Unit
    override fun onSwapSides() = Unit
}

/**
 * Reuses the loading callbacks by delegation and overrides only onRetryBinding.
 */
private fun unavailableCallbacks(
    onExit: () -> Unit,
    onRetry: () -> Unit,
) = object : SensorsScreenCallbacks by loadingCallbacks(onExit) {
    override fun onRetryBinding() = onRetry()
}

data class RealCandidate(
    val serial: String,
    val displayName: String,
    val batteryPercent: Int?,
)

data class AutomaticSensorSelection(
    val left: String?,
    val right: String?,
)

/**
 * Chooses the side assignment from discovered sensors. With no prior choices and candidates [s1
 * named with an -R suffix, s2 with an -L suffix, s3], only s1 and s2 count as defaults: left
 * becomes s2 and right becomes s1. With a single candidate, left gets it and right stays null.
 */
fun automaticSensorSelection(
    discovered: List<RealCandidate>,
    currentLeft: String?,
    currentRight: String?,
): AutomaticSensorSelection {
    /**
     * Duplicates that differ only in case are collapsed, keeping the first occurrence.
     */
    val unique = discovered.distinctBy { candidate -> candidate.serial.lowercase(Locale.ROOT) }
    /**
     * Default and fallback picks consider only the first two unique candidates, while kept prior
     * choices are searched across all of them.
     */
    val available = unique.take(2)
    val defaultLeft = available.firstOrNull { candidate ->
        WTGYM_LEFT.matches(candidate.displayName)
    }?.serial
    val defaultRight = available.firstOrNull { candidate ->
        WTGYM_RIGHT.matches(candidate.displayName)
    }?.serial

    // Keeps a previous choice only while that sensor is still discovered, using its discovered spelling.
    fun current(serial: String?): String? =
        serial?.let { wanted -> unique.firstOrNull { it.serial.equals(wanted, ignoreCase = true) }?.serial }

    /**
     * Left priority: the kept prior choice, then a name matching the left pattern, then the first
     * available candidate.
     */
    val left = current(currentLeft) ?: defaultLeft ?: available.firstOrNull()?.serial

    /**
     * Right follows the same priority, but every option must differ from left ignoring case, so
     * both sides never hold the same sensor.
     */
    val right = current(currentRight)?.takeIf { serial ->
        !serial.equals(left, ignoreCase = true)
    } ?: defaultRight?.takeIf { serial ->
        !serial.equals(left, ignoreCase = true)
    } ?: available.firstOrNull { candidate ->
        !candidate.serial.equals(left, ignoreCase = true)
    }?.serial
    return AutomaticSensorSelection(left, right)
}

/**
 * Lists candidates only from an Open controller for this scope, dropping peripherals from another
 * discovery scope or with a blank identifier, using a generic name when none is given and
 * collapsing case-only duplicates.
 */
private fun SensorsControllerState?.scopedCandidates(
    expectedScope: SensorsScope,
): List<RealCandidate> {
    val open = this as? SensorsControllerState.Open ?: return emptyList()
    if (open.scope != expectedScope) return emptyList()
    return open.peripherals
        .filter { peripheral ->
            peripheral.scope.matches(expectedScope) &&
                !peripheral.bindingIdentifier.isBlank()
        }
        .map { peripheral ->
            RealCandidate(
                serial = peripheral.bindingIdentifier,
                displayName = peripheral.displayName ?: "Датчик",
                batteryPercent = peripheral.batteryPercent,
            )
        }
        .distinctBy { it.serial.lowercase(Locale.ROOT) }
}

/**
 * The command to run once Bluetooth permissions are confirmed.
 */
private enum class PermissionAction {
    Search,
    Reconnect,
}

/**
 * From API 31 BLE scanning and connecting use the Bluetooth runtime permissions; earlier releases
 * need fine location for scans.
 */
private fun requiredBluetoothPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
    )
} else {
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * True only when every required permission is currently granted.
 */
private fun hasBluetoothPermissions(context: Context): Boolean =
    requiredBluetoothPermissions().all { permission ->
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

/**
 * Opens this app's details page, addressed by a package URI.
 */
private fun Context.openAppSettings() {
    startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null),
        ),
    )
}

private fun Context.openBluetoothSettings() {
    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
}

/**
 * Walks the ContextWrapper chain to the first ComponentActivity; null if the chain ends without
 * one.
 */
private fun Context.componentActivity(): ComponentActivity? {
    var current: Context? = this
    while (current != null) {
        if (current is ComponentActivity) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}

/**
 * Gives the window a white background and transparent light system bars while shown; disposal
 * restores the default edge-to-edge styles but not the background. Each branch of the host calls
 * it at its own position, so switching between loading, unavailable and content screens disposes
 * one instance and starts another.
 */
@Composable
private fun RealSensorsChrome() {
    // Without an activity nothing is styled.
    val activity = LocalContext.current.componentActivity() ?: return
    DisposableEffect(activity) {
        activity.window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.WHITE))
        activity.enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT,
            ),
        )
        onDispose {
            activity.enableEdgeToEdge()
        }
    }
}
