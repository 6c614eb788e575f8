/*
 * Maps the legacy calibration store's state for one program scope onto screens and, during a step,
 * drives the capture store through preparation, recovery, recording and outcome handling. The
 * route host keeps only the state that belongs to its own scope, configures the store, loads it
 * when needed, and picks a screen for each state. Step states go to LegacyStepContent. That
 * function gets a capture feature, either the capture store's own or one acquired through the
 * sensors scope. It then recovers or prepares capture for the current step and passes each capture
 * outcome back to the calibration store through a shared onOutcome callback. Private helpers
 * derive intro texts, the starting step, percentages and the barbell plate layout from
 * CalibrationRead data.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.PhysicalCaptureReadiness
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.design.BarbellConfiguration
import com.renrerel.aigym.feature.directcalibration.ui.DirectCalibrationCaptureStatusKind
import com.renrerel.aigym.feature.directcalibration.ui.DirectCalibrationCaptureStatusScreen
import com.renrerel.aigym.feature.directcalibration.ui.DirectCalibrationCaptureStatusUi
import com.renrerel.aigym.feature.home.context.CalibrationRead
import com.renrerel.aigym.feature.home.context.CalibrationStepRead
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationCaptureStore
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationLoading
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationRetry
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationScope
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationState
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ui.ProgramCompletionChrome
import com.renrerel.aigym.feature.program.ui.kgText
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboard
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboardUi
import com.renrerel.aigym.feature.recording.ui.LiveRecordingPalette
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.settings.equipment.EquipmentProfileRead
import com.renrerel.aigym.telemetry.LiveCaptureFeedbackSnapshot
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the calibration flow for one ProgramScope and reports navigation through the callbacks.
 * All calibration data comes from store.state; nothing here keeps its own copy.
 */
@Composable
internal fun LegacyCalibrationRouteHost(
    store: LegacyCalibrationStore,
    captureStore: LegacyCalibrationCaptureStore?,
    scope: ProgramScope,
    hasActiveProgram: Boolean,
    plateStepKg: BigDecimal,
    equipmentProfile: EquipmentProfileRead?,
    sensorsScope: SensorsScope?,
    acquireRealCaptureFeature: suspend (SensorsScope) -> RealCaptureFeature?,
    onSensors: () -> Unit,
    onOpenProgram: () -> Unit,
    onProgramStarted: () -> Unit,
    onNoLegacyCalibration: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered per scope, so the same LegacyCalibrationScope instance keys the configure effect
    // and the state filter across recompositions. A new ProgramScope yields a new calibration
    // scope and reruns configuration.
    val calibrationScope = remember(scope) { LegacyCalibrationScope(scope) }
    // State that belongs to another scope is treated as null, so a stale value left by a previous
    // scope shows the loading screen instead of that scope's data.
    val state = store.state.collectAsState().value.takeIf { it.scope == calibrationScope }
    val coroutineScope = rememberCoroutineScope()
    // Becomes true only after the store accepts a restart request. It decides whether a StartForm
    // state shows the start screen or means there is no legacy calibration to continue.
    val restartRequiresBeginning = remember(scope) { mutableStateOf(false) }
    ProgramCompletionChrome(true)
    LaunchedEffect(store, calibrationScope) {
        // Configure runs first to bind the store to this scope. Load is issued only while the
        // store is still Unconfigured, so a store that already holds state is not reloaded when
        // the host re-enters composition.
        store.configure(calibrationScope)
        if (store.state.value is LegacyCalibrationState.Unconfigured) store.load(calibrationScope)
    }
    when (val loaded = state) {
        null, LegacyCalibrationState.Unconfigured -> {
            LegacyStatus(DirectCalibrationCaptureStatusKind.RECOVERING, "Загрузка калибровки...", modifier)
        }
        is LegacyCalibrationState.Loading -> {
            // Every loading kind except PROGRAM shares the calibration label. The when is
            // exhaustive over LegacyCalibrationLoading, so a new kind will not compile until it is
            // given a label.
            val label = when (loaded.kind) {
                LegacyCalibrationLoading.CALIBRATION,
                LegacyCalibrationLoading.STARTING,
                LegacyCalibrationLoading.DISCARDING,
                LegacyCalibrationLoading.COMPLETING -> "Загрузка калибровки..."
                LegacyCalibrationLoading.PROGRAM -> "Запускаем программу..."
            }
            LegacyStatus(DirectCalibrationCaptureStatusKind.SAVING, label, modifier)
        }
        is LegacyCalibrationState.Failed -> {
            // SAME_MUTATION labels the primary button as a repeat and every other retry kind
            // labels it as a refresh. Both paths call store.retry with this scope.
            val status = DirectCalibrationCaptureStatusUi(
                DirectCalibrationCaptureStatusKind.ERROR,
                loaded.message,
                if (loaded.retry == LegacyCalibrationRetry.SAME_MUTATION) "Повторить" else "Обновить",
                "К плану тренировки",
            )
            // The close action is passed as the secondary action only for REFRESH failures; for
            // SAME_MUTATION it is null.
            DirectCalibrationCaptureStatusScreen(
                ui = status,
                onPrimaryAction = { coroutineScope.launch { store.retry(calibrationScope) } },
                onSecondaryAction = onClose.takeIf { loaded.retry == LegacyCalibrationRetry.REFRESH },
                modifier = modifier,
            )
        }
        is LegacyCalibrationState.Intro -> {
            val calibration = loaded.calibration
            // Built from the same calibration that onContinue reads, so the button text
            // ("Завершить" when all steps are accepted) and the action it triggers agree.
            val intro = introUi(calibration)
            LegacyCalibrationIntroScreen(
                ui = intro,
                onContinue = {
                    // Every step already accepted: complete the calibration instead of starting a step.
                    if (calibration.steps.all { it.state == "ELIGIBLE" }) {
                        coroutineScope.launch { store.complete(calibrationScope) }
                    } else {
                        // Begins the lowest-ordinal PENDING step, or ordinal steps.size when no
                        // step is pending (see startingOrdinal).
                        store.beginStep(calibrationScope, startingOrdinal(calibration))
                    }
                },
                onRepeatLast = intro.repeatLastOrdinal?.let { ordinal ->
                    { coroutineScope.launch { discardCalibrationStep(store, calibrationScope, ordinal) } }
                },
                onSecondary = {
                    if (isResuming(calibration)) {
                        // When resuming, the secondary button asks the store for a restart. Only
                        // an accepted request arms restartRequiresBeginning, so the StartForm that
                        // follows shows the start screen. Outside a resume the button just closes.
                        if (store.requestRestart(calibrationScope)) restartRequiresBeginning.value = true
                    } else {
                        onClose()
                    }
                },
                modifier = modifier,
            )
        }
        is LegacyCalibrationState.Completed -> {
            if (hasActiveProgram) {
                // Keyed on the Completed value, so the jump to the program fires once per value
                // instead of on every recomposition.
                LaunchedEffect(loaded) { onOpenProgram() }
            } else {
                val calibration = loaded.calibration
                val result = calibration.result
                // A null result passes null for all three 1RM values. totalSteps counts every step
                // regardless of its state.
                LegacyCalibrationCompletedScreen(
                    calculated1RmKg = result?.e1RmKg,
                    lower1RmKg = result?.e1RmLowerKg,
                    upper1RmKg = result?.e1RmUpperKg,
                    totalSteps = calibration.steps.size,
                    isStarting = false,
                    onContinueToTraining = { coroutineScope.launch { startProgramCalibration(store, calibrationScope, plateStepKg) } },
                    modifier = modifier,
                )
            }
        }
        is LegacyCalibrationState.StartForm -> {
            if (!restartRequiresBeginning.value) {
                // Without a requested restart, a StartForm is handed back through
                // onNoLegacyCalibration, once per state value.
                LaunchedEffect(loaded) { onNoLegacyCalibration() }
            } else {
                // The start form is prefilled with 60 kg. The entered weight goes to
                // startCalibration together with plateStepKg and the restart flag.
                LegacyCalibrationStartScreen(
                    BigDecimal("60"),
                    plateStepKg,
                    { entered: BigDecimal ->
                        coroutineScope.launch {
                            startCalibration(store, calibrationScope, entered, plateStepKg, restartRequiresBeginning)
                        }
                    },
                    onClose,
                    modifier,
                )
            }
        }
        is LegacyCalibrationState.Created -> {
            LaunchedEffect(loaded) {
                // The store is told the program start was seen before the navigation callback
                // runs. Keying on the Created value runs this pair once per value.
                store.acknowledgeProgramStarted(calibrationScope)
                onProgramStarted()
            }
        }
        is LegacyCalibrationState.Step -> {
            val calibration = loaded.calibration
            val step = loaded.step
            // The plate layout uses the effective barbell for the equipment profile (a null
            // profile included) and the step's load.
            val barbellUi = barbellUi(BarbellConfiguration.effective(equipmentProfile), loaded.step.loadKg)
            LegacyStepContent(store, captureStore, calibrationScope, scope, calibration, step, barbellUi, sensorsScope, acquireRealCaptureFeature, onSensors, onClose, coroutineScope, modifier)
        }
        is LegacyCalibrationState.Rejected -> {
            // For a rejected step that already has a setId, retry first discards that step.
            // Without a setId, the same ordinal is begun again directly.
            LegacyCalibrationRejectedScreen(
                ordinal = loaded.step.ordinal,
                rejectionReason = LegacyCalibrationStore.rejectionText(loaded.step.rejectionCode),
                onRetry = {
                    if (loaded.step.setId != null) coroutineScope.launch { discardRejectedStep(store, calibrationScope, loaded) }
                    else store.beginStep(calibrationScope, loaded.step.ordinal)
                },
                modifier = modifier,
            )
        }
    }
}

/**
 * Step screen backed by capture. Demo scopes and a missing capture store get a step screen that
 * cannot record. Otherwise capture is recovered or prepared for this step, and the capture store's
 * state picks the screen.
 */
@Composable
private fun LegacyStepContent(
    store: LegacyCalibrationStore,
    captureStore: LegacyCalibrationCaptureStore?,
    calibrationScope: LegacyCalibrationScope,
    programScope: ProgramScope,
    calibration: CalibrationRead,
    step: CalibrationStepRead,
    barbell: LegacyCalibrationBarbellUi,
    sensorsScope: SensorsScope?,
    acquire: suspend (SensorsScope) -> RealCaptureFeature?,
    onSensors: () -> Unit,
    onClose: () -> Unit,
    hostScope: CoroutineScope,
    modifier: Modifier,
) {
    val coroutineScope = rememberCoroutineScope()
    // In this branch recording cannot start: captureReady is false and onStartRecording does
    // nothing. Back returns to the intro.
    if (programScope.isDemo || captureStore == null) {
        BackHandler { store.returnToIntro(calibrationScope) }
        LegacyCalibrationStepScreen(
            ordinal = step.ordinal, total = calibration.steps.size,
            loadPercentage = percentText(step.loadPercentage), weightKg = step.loadKg,
            targetRepsMin = step.targetRepsMin, targetRepsMax = step.targetRepsMax,
            barbell = barbell, captureReady = false, onStartRecording = {}, onOpenSensors = onSensors, modifier = modifier,
        )
        // The early return keeps every capture effect below from running without a capture store.
        return
    }
    // Binds the capture store to the program scope before the effects below call featureFor,
    // recover or prepare.
    LaunchedEffect(captureStore, programScope) { captureStore.configure(programScope) }
    val captureState = captureStore.state.collectAsState().value
    // Seeded from the capture store's existing feature for this scope. It is replaced on
    // acquisition and cleared when the feature reports it is no longer current.
    val feature = remember(programScope) { mutableStateOf(captureStore.featureFor(programScope)) }
    // Exists only to key the recovery effect: incrementing it reruns preparation. Its keys reset
    // it to 0 for each new calibration, revision or step ordinal.
    val preparationRetry = remember(calibration.id, programScope, calibration.revision, step.ordinal) { mutableStateOf(0) }
    // A non-null message replaces the whole step UI with an error screen whose primary action
    // increments preparationRetry.
    val recoveryError = remember(calibration.id, programScope, calibration.revision, step.ordinal) { mutableStateOf<String?>(null) }
    // With no feature, each stream falls back to a remembered default (empty feedback, Closed
    // sensors, null readiness, Idle session), so the UI below always reads the same shape.
    val liveFeedback = feature.value?.liveFeedback?.collectAsState()
        ?: remember { mutableStateOf(LiveCaptureFeedbackSnapshot()) }
    val sensorState = feature.value?.sensorConnectionState?.collectAsState()
        ?: remember { mutableStateOf<SensorsControllerState>(SensorsControllerState.Closed) }
    val readiness = feature.value?.readiness?.collectAsState()
        ?: remember { mutableStateOf<PhysicalCaptureReadiness?>(null) }
    val sessionState = feature.value?.state?.collectAsState()
        ?: remember { mutableStateOf<CaptureSessionState>(CaptureSessionState.Idle) }
    val activity = LocalActivity.current
    // Remembered per store, scope and host scope, so the effects below get a stable callback. It
    // handles only Captured and RefreshManagement; every other outcome, None included, changes
    // nothing.
    val onOutcome: (LegacyCalibrationCaptureStore.Outcome) -> Unit = remember(store, calibrationScope, hostScope) {
        { outcome ->
            if (outcome is LegacyCalibrationCaptureStore.Outcome.Captured) {
                // If the captured calibration cannot be applied locally, it is refreshed from the
                // store's source instead. Loads run in the host's scope: their Loading state takes
                // this step screen out of composition.
                if (!store.applyCaptured(calibrationScope, outcome.calibration)) hostScope.launch {
                    ReloadStoreAction(store, calibrationScope)()
                }
            } else if (outcome == LegacyCalibrationCaptureStore.Outcome.RefreshManagement) {
                // RefreshManagement triggers a plain load, unlike a failed local apply, which
                // reloads.
                hostScope.launch { LoadStoreAction(store, calibrationScope)() }
            }
        }
    }
    // Reruns for each new scope, calibration, revision or step, and whenever preparationRetry is
    // incremented.
    LaunchedEffect(programScope, calibration.id, calibration.revision, step.ordinal, preparationRetry.value) {
        try {
            // The capture store's own feature wins. Otherwise, if a sensors scope exists, a new
            // feature is acquired and published into feature so the streams above switch to it.
            // Acquisition may still return null.
            val acquiredFeature = captureStore.featureFor(programScope)
                ?: sensorsScope?.let { acquire(it).also { acquired -> feature.value = acquired } }
            if (acquiredFeature == null) {
                // Without a feature, capture is prepared only while the capture store is Idle; a
                // store in any other state is left untouched.
                if (captureStore.state.value is LegacyCalibrationCaptureStore.State.Idle) captureStore.prepare(programScope, calibration, step)
                return@LaunchedEffect
            }
            // Recovery runs first, so a set persisted earlier is reported before any new
            // preparation. Prepare follows only when the outcome is None and the store is still
            // Idle.
            val outcome = captureStore.recover(programScope, calibration, acquiredFeature)
            if (outcome == LegacyCalibrationCaptureStore.Outcome.None && captureStore.state.value is LegacyCalibrationCaptureStore.State.Idle) {
                captureStore.prepare(programScope, calibration, step)
            }
            onOutcome(outcome)
            // Cleared only after a full pass without an exception, so a retry that succeeds
            // removes the error screen.
            recoveryError.value = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a key change or leaving composition stops the effect
            // instead of showing the recovery error.
            throw e
        } catch (_: Exception) {
            // Any other failure in acquisition, recovery or preparation ends in the error screen
            // rather than propagating.
            recoveryError.value = "Не удалось проверить сохранённый подход."
        }
    }
    val isCurrent = feature.value?.isCurrent?.collectAsState()
        ?: remember { mutableStateOf(true) }
    // When the held feature reports isCurrent false, it is reported revoked and dropped.
    // preparationRetry is then bumped so the recovery effect reruns and can acquire a fresh one.
    LaunchedEffect(feature.value, isCurrent.value) {
        feature.value?.takeIf { !isCurrent.value }?.let { captured ->
            captureStore.featureRevoked(programScope, captured)
            feature.value = null
            preparationRetry.value += 1
        }
    }
    LaunchedEffect(programScope, feature.value, sessionState.value) {
        // Reruns on each session state change, so every transition is turned into an outcome for
        // the calibration store.
        feature.value?.let { onOutcome(captureStore.observe(programScope, it)) }
    }
    // The screen stays on only while recording. The flag set in this effect is cleared on dispose,
    // which happens when keepScreenOn flips, the activity changes or the step leaves composition.
    val keepScreenOn = captureState is LegacyCalibrationCaptureStore.State.Recording
    DisposableEffect(activity, keepScreenOn) {
        if (keepScreenOn) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            if (keepScreenOn) activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // During Starting, Recording and Stopping, back is consumed by an empty handler and does
    // nothing.
    val blocksBack = captureState is LegacyCalibrationCaptureStore.State.Starting ||
        captureState is LegacyCalibrationCaptureStore.State.Recording ||
        captureState is LegacyCalibrationCaptureStore.State.Stopping
    BackHandler(blocksBack) {}
    // Local back is enabled only when back is not blocked and the capture store does not own the
    // step. It releases capture for the scope and returns to the intro; when ownsStep is true,
    // neither handler here is enabled.
    val useLocalBack = !blocksBack && !captureStore.ownsStep(programScope)
    BackHandler(useLocalBack) {
        captureStore.release(programScope)
        store.returnToIntro(calibrationScope)
    }
    // A recovery error takes precedence over every capture state below.
    recoveryError.value?.let { message ->
        DirectCalibrationCaptureStatusScreen(
            DirectCalibrationCaptureStatusUi(DirectCalibrationCaptureStatusKind.ERROR, message, null, "К плану тренировки"),
            onPrimaryAction = { preparationRetry.value += 1 },
            onSecondaryAction = onClose,
            modifier = modifier,
        )
        return
    }
    when (val stableCaptureState = captureState) {
        // Idle shows the loading status while recovery or preparation is under way.
        LegacyCalibrationCaptureStore.State.Idle -> LegacyStatus(DirectCalibrationCaptureStatusKind.RECOVERING, "Загрузка калибровки...", modifier)
        is LegacyCalibrationCaptureStore.State.Ready -> LegacyCalibrationStepScreen(
            ordinal = step.ordinal, total = calibration.steps.size,
            loadPercentage = percentText(step.loadPercentage), weightKg = step.loadKg,
            targetRepsMin = step.targetRepsMin, targetRepsMax = step.targetRepsMax, barbell = barbell,
            captureReady = readiness.value?.hasRequiredStreams == true,
            onStartRecording = {
                coroutineScope.launch { RecordFeature(captureStore, programScope, sensorsScope, acquire, feature)() }
            },
            onOpenSensors = onSensors, modifier = modifier,
        )
        is LegacyCalibrationCaptureStore.State.Recording -> {
            // Recording without a held feature renders nothing in this composition.
            val capturedFeature = feature.value ?: return
            val feedbackSnapshot = liveFeedback.value
            // Exceeded is checked first. With targetRepsMin 3 and targetRepsMax 5: 6 reps gives
            // TARGET_EXCEEDED, 3 to 5 give TARGET_REACHED, and 0 to 2 give IN_PROGRESS.
            val palette = when {
                feedbackSnapshot.provisionalRepCount > step.targetRepsMax -> LiveRecordingPalette.TARGET_EXCEEDED
                feedbackSnapshot.provisionalRepCount >= step.targetRepsMin -> LiveRecordingPalette.TARGET_REACHED
                else -> LiveRecordingPalette.IN_PROGRESS
            }
            // Each sensor flag needs the controller to be open for the feature's own scope, not
            // just any connected peripheral.
            LiveRecordingDashboard(
                LiveRecordingDashboardUi(
                    reps = feedbackSnapshot.provisionalRepCount,
                    velocity = feedbackSnapshot.lastAcceptedRep?.velocityMps,
                    repVelocities = feedbackSnapshot.acceptedReps.map { it.velocityMps },
                    velocityLossPercent = feedbackSnapshot.velocityLossPercent,
                    palette = palette, targetRange = step.targetRepsMin..step.targetRepsMax,
                    leftSensorConnected = sensorState.value.connected(capturedFeature.scope, BoundSide.LEFT),
                    rightSensorConnected = sensorState.value.connected(capturedFeature.scope, BoundSide.RIGHT),
                    offline = false,
                    guidanceText = "Выполняйте подъём с максимальной скоростью",
                ),
                onStop = { coroutineScope.launch { StopCaptureAndApply(onOutcome, captureStore, programScope)() } },
                onCancel = { coroutineScope.launch { CancelCapture(captureStore, programScope)() } },
                modifier = modifier,
            )
        }
        is LegacyCalibrationCaptureStore.State.Starting,
        is LegacyCalibrationCaptureStore.State.Stopping -> LegacyStatus(DirectCalibrationCaptureStatusKind.SAVING, "Отправляем подход ступени...", modifier)
        is LegacyCalibrationCaptureStore.State.StoppedPersistenceFailure -> DirectCalibrationCaptureStatusScreen(
            DirectCalibrationCaptureStatusUi(DirectCalibrationCaptureStatusKind.ERROR, "Не удалось сохранить остановленный подход."),
            onPrimaryAction = { coroutineScope.launch { retryCaptureOutcome(onOutcome, captureStore, programScope) } },
            modifier = modifier,
        )
        is LegacyCalibrationCaptureStore.State.Terminal -> DirectCalibrationCaptureStatusScreen(
            DirectCalibrationCaptureStatusUi(DirectCalibrationCaptureStatusKind.TERMINAL, "Сервис отклонил запись. Проверьте датчики и повторите ступень.", null, "К плану тренировки"),
            onSecondaryAction = onClose, modifier = modifier,
        )
        is LegacyCalibrationCaptureStore.State.DeliveryPending -> DirectCalibrationCaptureStatusScreen(
            DirectCalibrationCaptureStatusUi(DirectCalibrationCaptureStatusKind.PENDING),
            onPrimaryAction = { coroutineScope.launch { retryCaptureOutcomeAlt(onOutcome, captureStore, programScope) } },
            onSecondaryAction = onClose, modifier = modifier,
        )
        is LegacyCalibrationCaptureStore.State.Failed -> DirectCalibrationCaptureStatusScreen(
            DirectCalibrationCaptureStatusUi(DirectCalibrationCaptureStatusKind.ERROR, stableCaptureState.message, "Вернуться к ступени", "К плану тренировки"),
            onPrimaryAction = {
                if (!captureStore.restoreRetainedReady(programScope)) {
                    // When no retained Ready state can be restored, capture is released and
                    // preparation is rerun through the retry counter.
                    captureStore.release(programScope)
                    preparationRetry.value += 1
                }
            },
            onSecondaryAction = onClose,
            modifier = modifier,
        )
    }
}

/**
 * Status screen with only a kind and a text, no actions.
 */
@Composable
private fun LegacyStatus(kind: DirectCalibrationCaptureStatusKind, text: String, modifier: Modifier) =
    DirectCalibrationCaptureStatusScreen(DirectCalibrationCaptureStatusUi(kind, text), modifier = modifier)

/**
 * Returns false when the controller is not Open or is open for another scope. Otherwise returns
 * true only if some connected peripheral is assigned to the given side.
 */
private fun SensorsControllerState.connected(expectedScope: SensorsScope, side: BoundSide): Boolean {
    val open = this as? SensorsControllerState.Open ?: return false
    return open.scope == expectedScope && open.peripherals.any {
        it.assignedSide == side && it.isConnected
    }
}

/**
 * Resuming means at least one step is ELIGIBLE; when every step is ELIGIBLE, onContinue completes
 * the calibration instead.
 */
private fun isResuming(calibration: CalibrationRead): Boolean =
    calibration.steps.any { it.state == "ELIGIBLE" }

/**
 * Example: steps 1 to 6 with states ELIGIBLE, ELIGIBLE, PENDING, PENDING, PENDING, PENDING give 3.
 * With no PENDING step the result is steps.size, here 6.
 */
private fun startingOrdinal(calibration: CalibrationRead): Int =
    calibration.steps.sortedBy { it.ordinal }.firstOrNull { it.state == "PENDING" }?.ordinal ?: calibration.steps.size

/**
 * Scales a fraction to a whole percent, rounding half up. Example: 0.725 becomes 72.5, then 73,
 * then "73%".
 */
private fun percentText(value: BigDecimal): String =
    "${value.multiply(BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).toPlainString()}%"

/**
 * Builds the intro texts, the progress rows and the button labels from the same resume flag and
 * start ordinal, so they stay consistent.
 */
private fun introUi(calibration: CalibrationRead): LegacyCalibrationIntroUi {
    val resuming = isResuming(calibration)
    val start = startingOrdinal(calibration)
    val allAccepted = calibration.steps.all { it.state == "ELIGIBLE" }
    // The highest-ordinal step with a setId; its ordinal becomes the repeat-last target, or null
    // when no step has a set.
    val latest = calibration.steps.sortedBy { it.ordinal }.lastOrNull { it.setId != null }
    return LegacyCalibrationIntroUi(
        "ЖИМ ЛЁЖА · ${goalTitle(calibration).uppercase(Locale.ROOT)}",
        if (resuming) "Продолжим\nсо ступени $start" else "Шесть безопасных\nступеней",
        if (resuming) {
            "Принятые ступени сохранены — повторять их не нужно."
        } else {
            "Приложение измерит скорость на растущих весах и сервер подберёт рабочие веса программы. Максимум поднимать не нужно."
        },
        calibration.steps.sortedBy { it.ordinal }.map {
            // Accepted steps show "ПРИНЯТА" in place of their load percentage.
            LegacyCalibrationProgressStepUi(
                it.ordinal, kgText(it.loadKg),
                if (it.state == "ELIGIBLE") "ПРИНЯТА" else percentText(it.loadPercentage),
                when {
                    // ELIGIBLE takes precedence over CURRENT. When nothing is pending, start
                    // equals steps.size, so the step with that ordinal is marked CURRENT unless it
                    // is accepted.
                    it.state == "ELIGIBLE" -> LegacyCalibrationStepAppearance.ACCEPTED
                    it.ordinal == start -> LegacyCalibrationStepAppearance.CURRENT
                    else -> LegacyCalibrationStepAppearance.FUTURE
                },
            )
        },
        resuming,
        !resuming,
        when {
            // Shown when every step is accepted, matching the branch in which onContinue completes
            // the calibration.
            allAccepted -> "Завершить калибровку"
            resuming -> "Продолжить со ступени $start"
            else -> "Начать"
        },
        if (resuming) "Начать калибровку заново" else "Позже",
        latest?.ordinal,
    )
}

/**
 * Any other goal gives an empty title, leaving the intro header ending with its separator.
 */
private fun goalTitle(calibration: CalibrationRead): String = when (calibration.goal) {
    "STRENGTH" -> "СИЛА · VL25"
    "HYPERTROPHY" -> "ГИПЕРТРОФИЯ · VL50"
    "STRENGTH_ENDURANCE" -> "ВЫНОСЛИВОСТЬ · VL50"
    else -> ""
}

/**
 * platesPerSide may return null; the composition text is then null as well.
 */
private fun barbellUi(barbell: BarbellConfiguration, loadKg: BigDecimal): LegacyCalibrationBarbellUi {
    val perSide = barbell.platesPerSide(loadKg)
    return LegacyCalibrationBarbellUi(perSide, perSide?.let(BarbellConfiguration::compositionText))
}
