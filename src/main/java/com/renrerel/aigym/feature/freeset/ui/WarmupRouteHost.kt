/*
 * Runs the warmup ladder flow for one program scope as a single composable. It hides the primary
 * tab bar, makes sure the WarmupLadderStore is configured and loaded for the given inputs, and
 * acquires a capture feature from a sensors enrollment that matches the scope. It then draws one
 * screen for each store state. Keyed LaunchedEffects link the feature's capture state back to the
 * store, both to accept deliveries and to recover a pending warmup. Nothing past the placeholder
 * renders until acquisition finishes with a non-null feature. A recovery error takes precedence
 * over every state screen. User actions start suspend helpers on the remembered coroutine scope.
 */
package com.renrerel.aigym.feature.freeset.ui

import android.view.WindowManager

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.design.HidesPrimaryTabBar
import com.renrerel.aigym.feature.freeset.WarmupLadderState
import com.renrerel.aigym.feature.freeset.WarmupLadderStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import com.renrerel.aigym.feature.program.SoloVbtWorkPrescriptionRead
import com.renrerel.aigym.feature.program.ui.ProgramMessageScreen
import com.renrerel.aigym.feature.recording.rememberLiveTrainingFeedback
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboard
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboardUi
import com.renrerel.aigym.feature.recording.ui.LiveRecordingPalette
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.settings.equipment.EquipmentProfileRead

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun WarmupRouteHost(
    store: WarmupLadderStore,
    scope: ProgramScope,
    execution: SoloVbtSessionExecutionRead,
    prescription: SoloVbtWorkPrescriptionRead,
    equipment: EquipmentProfileRead,
    sensorsScope: SensorsScope?,
    acquire: suspend (SensorsScope) -> RealCaptureFeature?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    HidesPrimaryTabBar()
    // The enrollment is used only outside demo mode, and only when its account, athlete and
    // session generation all equal the scope's. Otherwise it is null, and acquisition ends with
    // the non-retryable "unavailable" screen.
    val readyEnrollment = sensorsScope.takeUnless { scope.isDemo }
        ?.takeIf {
            it.accountId == scope.accountId && it.athleteId == scope.athleteId &&
                it.sessionGeneration == scope.generation
        }
    val state by store.state.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    // These four values are keyed on the enrollment, so a different enrollment resets the feature,
    // the flags and the retry counter.
    var feature by remember(readyEnrollment) { mutableStateOf<RealCaptureFeature?>(null) }
    var acquired by remember(readyEnrollment) { mutableStateOf(false) }
    var reload by remember(readyEnrollment) { mutableStateOf(0) }
    var acquisitionFailed by remember(readyEnrollment) { mutableStateOf(false) }
    // The recovery error and its retry counter are reset when the scope, execution or prescription
    // changes, but not when only the equipment changes.
    var recoveryError by remember(scope, execution, prescription) { mutableStateOf<String?>(null) }
    var recoveryKey by remember(scope, execution, prescription) { mutableStateOf(0) }

    // The load is skipped while the store is in any state other than Unconfigured or Ready, such
    // as Loading or Recording, so an attempt in progress is never replaced. It is also skipped
    // when a Ready state already matches all four inputs. For example, a Ready state with
    // different equipment triggers a reload.
    LaunchedEffect(scope, execution, prescription, equipment) {
        if (!store.isConfiguredFor(scope)) store.configure(scope)
        val current = store.state.value
        if (current !is WarmupLadderState.Unconfigured) {
            if (current !is WarmupLadderState.Ready) return@LaunchedEffect
            if (current.scope == scope && current.execution == execution &&
                current.prescription == prescription && current.equipment == equipment) return@LaunchedEffect
        }
        store.load(execution, prescription, equipment)
    }

    // This reruns on a new enrollment or when reload is incremented. Clearing both flags first
    // brings back the "preparing" text while acquire suspends.
    LaunchedEffect(readyEnrollment, reload) {
        acquired = false
        acquisitionFailed = false
        feature = readyEnrollment?.let {
            try {
                acquire(it)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that leaving composition or changing a key is not
                // reported as an acquisition failure.
                throw error
            } catch (error: Exception) {
                acquisitionFailed = true
                null
            }
        }
        // This is set even after a failure or a null enrollment, so the host moves on to the
        // message screen.
        acquired = true
    }

    // Store state that belongs to another program scope is treated as unconfigured.
    val scopedState = state.takeIf { it.scopeOrNull() == scope } ?: WarmupLadderState.Unconfigured
    val activeFeature = feature

    // Back is always intercepted. In Recording it stops the warmup instead of closing. Starting,
    // Attention and Delivering ignore back. Failed closes unless the retained state is Delivering.
    // Every other state closes.
    BackHandler(true) {
        when (val rendered = scopedState) {
            is WarmupLadderState.Recording -> activeFeature?.let { coroutineScope.launch { stopWarmup(store, it) } }
            is WarmupLadderState.Starting, is WarmupLadderState.Attention, is WarmupLadderState.Delivering -> Unit
            is WarmupLadderState.Failed -> if (rendered.retained !is WarmupLadderState.Delivering) onClose()
            else -> onClose()
        }
    }

    if (!acquired) {
        Text("Подготавливаем запись разминки…", modifier = modifier)
        return
    }
    // The retry action bumps reload, which reruns the acquisition effect above.
    if (activeFeature == null) {
        ProgramMessageScreen(
            title = "Запись недоступна",
            detail = if (acquisitionFailed) "Не удалось подготовить запись. Попробуйте ещё раз или вернитесь к плану."
            else "Запись недоступна для текущей сессии.",
            actionTitle = if (acquisitionFailed) "Повторить" else "Вернуться к плану",
            onAction = { if (acquisitionFailed) reload += 1 else onClose() },
            modifier = modifier,
        )
        return
    }
    val capture by activeFeature.state.collectAsState()
    // The store accepts a Delivered capture only while it is Delivering and both the capture id
    // and the set id match. The set id is compared as a string, so a delivery from another attempt
    // is ignored.
    LaunchedEffect(capture, scopedState) {
        val delivered = capture as? CaptureSessionState.Delivered ?: return@LaunchedEffect
        val delivering = scopedState as? WarmupLadderState.Delivering ?: return@LaunchedEffect
        if (delivered.context.clientCaptureId == delivering.attempt.clientCaptureId &&
            delivered.context.clientSetId == delivering.attempt.clientSetId.toString()) {
            store.acceptDelivered(delivered)
        }
    }
    // This runs only in Ready. A malformed session or prescription id makes UUID.fromString throw,
    // and that exception lands in the generic catch below.
    LaunchedEffect(activeFeature, scopedState, recoveryKey) {
        val ready = scopedState as? WarmupLadderState.Ready ?: return@LaunchedEffect
        try {
            val recovered = activeFeature.pendingWarmup(
                UUID.fromString(ready.execution.trainingSessionId),
                UUID.fromString(ready.prescription.prescriptionId),
            )
            // Recovered data is applied only if the store still equals the Ready value this effect
            // started with. This keeps it from overwriting a state the user has already moved to,
            // for example by starting a rung.
            if (recovered != null && store.state.value == ready) store.recoverPending(recovered)
            recoveryError = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The error is shown only if the store has not left that Ready state in the meantime.
            if (store.state.value == ready) {
                recoveryError = "Не удалось проверить сохранённый разминочный подход."
            }
        }
    }
    // While an error is set, the state screens are hidden. Retry bumps recoveryKey to rerun the
    // recovery effect.
    recoveryError?.let { message ->
        ProgramMessageScreen(
            title = "Не удалось восстановить разминку",
            detail = message,
            actionTitle = "Повторить",
            onAction = { recoveryKey += 1 },
            modifier = modifier,
        )
        return
    }
    // Scope-mismatched or unconfigured state falls through to the generic "preparing" text in the
    // else branch.
    when (val rendered = scopedState) {
        is WarmupLadderState.Ready -> WarmupLadderScreen(
            assignedLoadKg = prescription.assignedLoadKg.toDouble(),
            barMassKg = equipment.barMassKg.toDouble(),
            rungs = rendered.rungs.map { WarmupRungUi(it.ordinal.toString(), it.loadKg.toDouble(), "${freeKg(it.loadKg.toDouble())} кг", it.reason, it.plateCount) },
            onRecord = { coroutineScope.launch { recordWarmupRung(store, activeFeature, it) } },
            onBack = onClose,
            onSkip = onClose,
            modifier = modifier,
        )
        is WarmupLadderState.Starting -> Text("Подготавливаем запись разминки…", modifier = modifier)
        is WarmupLadderState.Recording -> {
            // These three flows are collected only while Recording, so the feature's live feedback
            // and connection state are observed just for that screen.
            val feedback by activeFeature.liveFeedback.collectAsState()
            val connection by activeFeature.sensorConnectionState.collectAsState()
            val current by activeFeature.isCurrent.collectAsState()
            // The screen is kept awake only while the feature reports itself as current.
            WarmupKeepAwake(current)
            rememberLiveTrainingFeedback(rendered.attempt, feedback.provisionalRepCount, null, null, null)
            LiveRecordingDashboard(
                ui = LiveRecordingDashboardUi(
                    reps = feedback.provisionalRepCount,
                    velocity = feedback.lastAcceptedRep?.velocityMps,
                    repVelocities = feedback.acceptedReps.map { it.velocityMps },
                    velocityLossPercent = feedback.velocityLossPercent,
                    palette = LiveRecordingPalette.FREE,
                    null,
                    leftSensorConnected = connection.warmupConnected(readyEnrollment, BoundSide.LEFT),
                    rightSensorConnected = connection.warmupConnected(readyEnrollment, BoundSide.RIGHT),
                    offline = false,
                    guidanceText = "Разминка · ${rendered.rung.reason}. Записывается отдельно от рабочих подходов.",
                ),
                onStop = { coroutineScope.launch { stopWarmup(store, activeFeature) } },
                onCancel = { coroutineScope.launch { cancelWarmup(store, activeFeature) } },
                modifier = modifier,
            )
        }
        is WarmupLadderState.Delivering -> Text("Сохраняем разминочный подход…", modifier = modifier)
        is WarmupLadderState.Attention -> {
            // Terminal attention is detected by comparing the phase enum's name as a string. A
            // terminal phase offers only a way back to the plan. Any other phase offers a delivery
            // retry.
            val terminal = rendered.snapshot.phase.name == "TERMINAL_ATTENTION"
            ProgramMessageScreen(
                title = "Требуется внимание",
                detail = if (terminal) "Сохранённый разминочный подход нельзя продолжить автоматически." else "Не удалось доставить сохранённый разминочный подход.",
                actionTitle = if (terminal) "Вернуться к плану" else "Повторить доставку",
                onAction = { if (terminal) onClose() else coroutineScope.launch { retryWarmup(store, activeFeature) } },
                modifier = modifier,
            )
        }
        is WarmupLadderState.Failed -> ProgramMessageScreen(
            title = "Не удалось сохранить разминку",
            detail = rendered.message,
            actionTitle = if (rendered.retained is WarmupLadderState.Delivering) "Повторить сохранение" else
                "Вернуться к плану",
            onAction = {
                if (rendered.retained is WarmupLadderState.Delivering) coroutineScope.launch { recoverStoppedWarmupFailure(store, activeFeature) }
                else onClose()
            },
            modifier = modifier,
        )
        else -> Text("Готовим разминку…", modifier = modifier)
    }
}

/**
 * Adds the keep-screen-on window flag while enabled is true. onDispose clears the flag whenever
 * enabled or the activity changes and when the composable leaves composition, so switching enabled
 * to false turns it off. Without an activity, nothing happens.
 */
@Composable
private fun WarmupKeepAwake(enabled: Boolean) {
    val activity = LocalActivity.current ?: return
    DisposableEffect(activity, enabled) {
        if (enabled) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}

/**
 * Maps each store state to the program scope it belongs to. Unconfigured has none. Loading and
 * Ready carry the scope directly, and the in-progress states read it from their Ready snapshot.
 * Failed recurses into its retained state.
 */
private fun WarmupLadderState.scopeOrNull(): ProgramScope? = when (this) {
    WarmupLadderState.Unconfigured -> null
    is WarmupLadderState.Loading -> scope
    is WarmupLadderState.Ready -> scope
    is WarmupLadderState.Starting -> ready.scope
    is WarmupLadderState.Recording -> ready.scope
    is WarmupLadderState.Delivering -> ready.scope
    is WarmupLadderState.Attention -> ready.scope
    is WarmupLadderState.Failed -> retained.scopeOrNull()
}

/**
 * Reports true only when the controller is Open for the same sensors scope and at least one
 * peripheral assigned to that side is connected. Any other controller state, a scope mismatch or
 * no such peripheral gives false.
 */
private fun SensorsControllerState.warmupConnected(scope: SensorsScope?, side: BoundSide): Boolean =
    (this as? SensorsControllerState.Open)?.takeIf { it.scope == scope }
        ?.peripherals?.any { it.assignedSide == side && it.isConnected } == true
