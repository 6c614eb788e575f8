/*
 * Drives the capture of one direct-calibration step. It configures the store for the program scope
 * and takes the capture feature the store already holds, or acquires one through the sensors
 * scope. It then recovers any previously saved set and renders a screen chosen by the store's
 * state. Three launched effects share the mutable feature and a retry counter. Recovery reruns
 * whenever the counter changes, a feature that stops being current is revoked and the counter
 * bumped, and every session-state change asks the store to observe the feature. Outcomes leave
 * through onAccepted or onRefreshManagement, while back presses are swallowed during active
 * capture.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationCaptureStore
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationRead
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStepRead
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboard
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboardUi
import com.renrerel.aigym.feature.recording.ui.LiveRecordingPalette
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.telemetry.LiveCaptureFeedbackSnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Accepted runs go to onAccepted and management refreshes to onRefreshManagement. onExit,
 * onDiscard and onSensors are only wired to buttons on the screens below.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod", "ComplexCondition")
@Composable
fun DirectCalibrationCaptureHost(
    scope: ProgramScope,
    captureStore: DirectCalibrationCaptureStore,
    run: DirectCalibrationRead,
    step: DirectCalibrationStepRead,
    sensorsScope: SensorsScope?,
    acquire: suspend (SensorsScope) -> RealCaptureFeature?,
    onAccepted: (DirectCalibrationRead) -> Unit,
    onRefreshManagement: () -> Unit,
    onDiscard: () -> Unit,
    onSensors: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on store and scope, so switching either reconfigures the store before the other
    // effects use it.
    LaunchedEffect(captureStore, scope) { captureStore.configure(scope) }
    val state by captureStore.state.collectAsState()
    // The MutableState object itself is kept, not just its delegated value, because it is handed
    // to CaptureRecord below. Remembering it per scope means a new scope starts from whatever
    // feature the store holds for that scope.
    val featureState = remember(scope) { mutableStateOf(captureStore.featureFor(scope)) }
    var feature by featureState
    // Incrementing this counter relaunches the recovery effect, because the counter is one of its
    // keys. Both it and the error reset when the run id, revision or step ordinal changes.
    var recoveryRetry by remember(scope, run.id, run.revision, step.ordinal) { mutableStateOf(0) }
    var recoveryError by remember(scope, run.id, run.revision, step.ordinal) { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // Each flow read falls back to a neutral value while there is no feature: an empty snapshot,
    // Closed sensors, an Idle session and, further down, isCurrent = true. The rendering code
    // therefore never null-checks these states.
    val liveFeedback = feature?.liveFeedback?.collectAsState()
        ?: remember { mutableStateOf(LiveCaptureFeedbackSnapshot()) }
    val sensorState = feature?.sensorConnectionState?.collectAsState()
        ?: remember { mutableStateOf<SensorsControllerState>(SensorsControllerState.Closed) }
    val activity = LocalActivity.current
    // A stable local copy of the delegated var. It allows smart casts and serves as an effect key
    // for this composition.
    val resolvedFeature = feature
    val sessionState = resolvedFeature?.state?.collectAsState()
        ?: remember { mutableStateOf<CaptureSessionState>(CaptureSessionState.Idle) }
    LaunchedEffect(scope, run.id, run.revision, step.ordinal, recoveryRetry) {
        try {
            // The store's feature wins. Only when it has none, and a sensors scope exists, is
            // acquire called, and its result is written to feature so the host recomposes with the
            // new flows.
            val activeFeature = captureStore.featureFor(scope)
                ?: sensorsScope?.let { sensors -> acquire(sensors).also { feature = it } }
            // Both a missing sensors scope and a null result from acquire end here, showing the
            // error screen whose retry bumps recoveryRetry.
            if (activeFeature == null) {
                recoveryError = "Не удалось подготовить восстановление записи."
                return@LaunchedEffect
            }
            val recovery = captureStore.recover(scope, run, activeFeature)
            when (recovery) {
                is DirectCalibrationCaptureStore.Recovery.Captured -> onAccepted(recovery.run)
                DirectCalibrationCaptureStore.Recovery.RefreshManagement -> onRefreshManagement()
                // prepare runs only from Idle, so a Ready, Recording or other state the store
                // already holds is left untouched on a relaunch.
                DirectCalibrationCaptureStore.Recovery.None -> {
                    if (captureStore.state.value is DirectCalibrationCaptureStore.State.Idle) {
                        captureStore.prepare(scope, run, step)
                    }
                }
            }
            // Cleared only after a full pass, so a successful retry leaves the error screen and
            // the state-driven screens render again.
            recoveryError = null
        } catch (error: CancellationException) {
            // Rethrown so that a key change or leaving composition cancels the effect instead of
            // being reported as a failed check.
            throw error
        } catch (_: Exception) {
            recoveryError = "Не удалось проверить сохранённый подход."
        }
    }
    val current = resolvedFeature?.isCurrent?.collectAsState()
        ?: remember { mutableStateOf(true) }
    // Example: isCurrent flips to false, so the store is told, feature becomes null and the
    // counter goes from 0 to 1. The recovery effect then relaunches and acquires a fresh feature.
    LaunchedEffect(resolvedFeature, current.value) {
        if (resolvedFeature != null && !current.value) {
            captureStore.featureRevoked(scope, resolvedFeature)
            feature = null
            recoveryRetry += 1
        }
    }
    // Reruns on every session-state change, so the store can map a finished capture to Captured or
    // RefreshManagement as soon as the session moves.
    LaunchedEffect(scope, resolvedFeature, sessionState.value) {
        if (resolvedFeature == null) return@LaunchedEffect
        when (val recovery = captureStore.observe(scope, resolvedFeature)) {
            is DirectCalibrationCaptureStore.Recovery.Captured -> onAccepted(recovery.run)
            DirectCalibrationCaptureStore.Recovery.RefreshManagement -> onRefreshManagement()
            DirectCalibrationCaptureStore.Recovery.None -> Unit
        }
    }
    val recordingState = state
    val recording = recordingState is DirectCalibrationCaptureStore.State.Recording
    // The flag is added only while the store is Recording. Dispose runs when recording turns false
    // or the host leaves, and because it reads the same captured value it clears only a flag it
    // added.
    DisposableEffect(activity, recording) {
        if (recording) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose {
            if (recording) {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
    // Both the store's view and the session's own state count, so back stays blocked if either one
    // still reports an in-flight capture.
    val captureActive = recordingState is DirectCalibrationCaptureStore.State.Starting ||
        recordingState is DirectCalibrationCaptureStore.State.Recording ||
        recordingState is DirectCalibrationCaptureStore.State.Stopping ||
        sessionState.value is CaptureSessionState.Recording ||
        sessionState.value is CaptureSessionState.Stopping
    // The empty handler consumes the back press while enabled, and when disabled back falls
    // through to the enclosing navigation.
    BackHandler(enabled = captureActive) {}
    val currentRecoveryError = recoveryError
    // A recovery error takes precedence over every store state, and its primary action simply
    // retries by bumping the counter.
    if (currentRecoveryError != null) {
        DirectCalibrationCaptureStatusScreen(
            ui = DirectCalibrationCaptureStatusUi(
                kind = DirectCalibrationCaptureStatusKind.ERROR,
                detail = currentRecoveryError,
            ),
            onPrimaryAction = { recoveryRetry += 1 },
            onSecondaryAction = onExit,
            modifier = modifier,
        )
        return
    }
    when (val current = state) {
        is DirectCalibrationCaptureStore.State.Ready -> DirectCalibrationStepScreen(
            ordinal = step.ordinal,
            total = run.steps.size,
            loadKg = step.loadKg,
            targetRepsMin = step.targetRepsMin,
            targetRepsMax = step.targetRepsMax,
            hasRecordedSet = run.steps.any { it.setId != null },
            onRecordUnavailable = {
                coroutineScope.launch {
                    // The same featureState the effects read and write is passed, so any feature
                    // set through it is seen by this host.
                    CaptureRecord(captureStore, scope, sensorsScope, acquire, featureState)()
                }
            },
            onSensors = onSensors,
            onDiscard = onDiscard,
            modifier = modifier,
        )

        // Idle is the state before recovery has finished preparing the step.
        DirectCalibrationCaptureStore.State.Idle -> {
            DirectCalibrationCaptureStatusScreen(
                DirectCalibrationCaptureStatusUi(DirectCalibrationCaptureStatusKind.RECOVERING),
                modifier = modifier,
            )
        }

        is DirectCalibrationCaptureStore.State.Starting,
        is DirectCalibrationCaptureStore.State.Stopping,
        -> {
            DirectCalibrationCaptureStatusScreen(
                DirectCalibrationCaptureStatusUi(DirectCalibrationCaptureStatusKind.SAVING),
                modifier = modifier,
            )
        }

        is DirectCalibrationCaptureStore.State.DeliveryPending -> {
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(
                    kind = DirectCalibrationCaptureStatusKind.PENDING,
                ),
                onPrimaryAction = {
                    coroutineScope.launch { CaptureRetryOnAccepted(captureStore, scope, onAccepted)() }
                },
                onSecondaryAction = onExit,
                modifier = modifier,
            )
        }

        is DirectCalibrationCaptureStore.State.StoppedPersistenceFailure -> {
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(
                    kind = DirectCalibrationCaptureStatusKind.ERROR,
                    detail = "Не удалось сохранить остановленный подход.",
                ),
                onPrimaryAction = {
                    coroutineScope.launch { CaptureRetryOnAcceptedAlt(captureStore, scope, onAccepted)() }
                },
                modifier = modifier,
            )
        }

        is DirectCalibrationCaptureStore.State.Terminal -> {
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(
                    kind = DirectCalibrationCaptureStatusKind.TERMINAL,
                    detail = "Сохранённый подход требует внимания.",
                    secondaryTitle = "К плану тренировки",
                ),
                onSecondaryAction = onExit,
                modifier = modifier,
            )
        }

        is DirectCalibrationCaptureStore.State.Failed -> {
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(
                    kind = DirectCalibrationCaptureStatusKind.ERROR,
                    detail = current.message,
                    primaryTitle = "Вернуться к подготовке",
                    secondaryTitle = "К плану тренировки",
                ),
                onPrimaryAction = { captureStore.restoreRetainedReady(scope) },
                onSecondaryAction = onExit,
                modifier = modifier,
            )
        }

        is DirectCalibrationCaptureStore.State.Recording -> {
            // Recording without a resolved feature renders nothing for this pass. Composition
            // resumes once the feature state changes.
            val activeFeature = resolvedFeature ?: return
            val snapshot = liveFeedback.value
            // Example with targets 5..8: 9 reps is TARGET_EXCEEDED, 5 to 8 is TARGET_REACHED, and
            // 4 or fewer is IN_PROGRESS.
            val zone = when {
                snapshot.provisionalRepCount > step.targetRepsMax -> LiveRecordingPalette.TARGET_EXCEEDED
                snapshot.provisionalRepCount >= step.targetRepsMin -> LiveRecordingPalette.TARGET_REACHED
                else -> LiveRecordingPalette.IN_PROGRESS
            }
            LiveRecordingDashboard(
                ui = LiveRecordingDashboardUi(
                    reps = snapshot.provisionalRepCount,
                    velocity = snapshot.lastAcceptedRep?.velocityMps,
                    repVelocities = snapshot.acceptedReps.map { it.velocityMps },
                    velocityLossPercent = snapshot.velocityLossPercent,
                    palette = zone,
                    targetRange = step.targetRepsMin..step.targetRepsMax,
                    leftSensorConnected = sensorState.value.connected(activeFeature.scope, BoundSide.LEFT),
                    rightSensorConnected = sensorState.value.connected(activeFeature.scope, BoundSide.RIGHT),
                    offline = false,
                    guidanceText = "Выполняйте подъём с максимальной скоростью",
                ),
                onStop = { coroutineScope.launch { CaptureStopOnAccepted(captureStore, scope, onAccepted)() } },
                onCancel = { coroutineScope.launch { CaptureCancel(captureStore, scope)() } },
                modifier = modifier,
            )
        }
    }
}

/**
 * True only when the controller is Open for exactly the given scope and at least one peripheral
 * bound to that side is connected. Closed states, other scopes and an empty peripheral list all
 * yield false.
 */
private fun SensorsControllerState.connected(scope: SensorsScope, side: BoundSide): Boolean {
    val open = this as? SensorsControllerState.Open ?: return false
    if (open.scope != scope) return false
    return open.peripherals.any { peripheral ->
        peripheral.assignedSide == side && peripheral.isConnected
    }
}
