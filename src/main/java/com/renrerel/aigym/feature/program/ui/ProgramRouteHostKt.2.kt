package com.renrerel.aigym.feature.program.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.capture.CaptureAdvanceOutcome
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.freeset.EquipmentResolveRead
import com.renrerel.aigym.feature.program.ProgramExecutionState
import com.renrerel.aigym.feature.program.ProgramExecutionStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import com.renrerel.aigym.feature.program.SoloVbtWorkPrescriptionRead
import com.renrerel.aigym.feature.recording.rememberLiveTrainingFeedback
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboard
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboardUi
import com.renrerel.aigym.feature.recording.ui.LiveRecordingPalette
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.sensors.ui.RecordingConnectionLostScreen
import com.renrerel.aigym.telemetry.SensorSide
import java.math.BigDecimal
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Shows one program session. Three gates come first, in order: sensor access, the saved-set
 * recovery check, and the plate-layout check. Only after all three pass does it render the screen
 * for the current execution state.
 */
@Composable
private fun RealProgramExecutionContent(
    resolveLayout: (suspend (BigDecimal) -> EquipmentResolveRead)?,
    equipmentProfileRevision: Int?,
    onEditPlates: () -> Unit,
    onApplyNearestLoad: (SoloVbtSessionExecutionRead, String, BigDecimal) -> Unit,
    store: ProgramExecutionStore,
    state: ProgramExecutionState,
    execution: SoloVbtSessionExecutionRead,
    scope: ProgramScope,
    sensorsScope: SensorsScope?,
    acquire: suspend (SensorsScope) -> RealCaptureFeature?,
    onAdjustWeight: (SoloVbtSessionExecutionRead, String) -> Unit,
    onOpenSensors: () -> Unit,
    onUnavailable: (String) -> Unit,
    onOpenFreeSet: () -> Unit,
    onOpenWarmup: (SoloVbtSessionExecutionRead, SoloVbtWorkPrescriptionRead) -> Unit,
    onMutationBusyChanged: (Boolean) -> Unit,
    mutationBusy: Boolean,
    onSafeClose: () -> Unit,
    onFinished: (SoloVbtSessionExecutionRead, Boolean) -> Unit,
    modifier: Modifier,
) {
    // Sensors are only used when they belong to the same account, athlete and session generation.
    val programSensorsScope = sensorsScope?.takeIf {
        it.accountId == scope.accountId &&
            it.athleteId == scope.athleteId &&
            it.sessionGeneration == scope.generation
    }
    // These three values are keyed on the filtered scope. A different or newly rejected scope
    // clears the feature, the acquired flag and the retry counter.
    var feature by remember(programSensorsScope) { mutableStateOf<RealCaptureFeature?>(null) }
    var acquired by remember(programSensorsScope) { mutableStateOf(false) }
    var acquireAttempt by remember(programSensorsScope) { mutableIntStateOf(0) }
    // 0 = still checking a saved set, 1 = ready, 2 = saved set needs attention.
    var recoveryStatus by remember(programSensorsScope, execution.trainingSessionId, execution.revision) {
        // The key includes the revision, so every new execution revision restarts the check at 0
        // and blocks new sets until it finishes.
        mutableIntStateOf(0)
    }
    // This reruns whenever the retry button bumps acquireAttempt. A failed or null acquire still
    // sets acquired, so the gate below keeps offering a retry instead of hanging.
    LaunchedEffect(programSensorsScope, acquireAttempt) {
        feature = try {
            programSensorsScope?.let { acquire(it) }
        } catch (e: Throwable) {
            null
        }
        acquired = true
    }
    LaunchedEffect(execution.trainingSessionId, execution.revision) {
        store.show(execution)
    }
    val acquiredFeature = feature
    // A null feature covers three cases: a rejected scope, a failed acquire and a null result. All
    // of them stay on this screen. None of the capture state below is collected until a feature
    // exists.
    if (!acquired || acquiredFeature == null) {
        ProgramMessageScreen(
            title = "Подготовка записи",
            message = "Проверяем доступ к датчикам.",
            action = "Повторить",
            onAction = { acquireAttempt += 1 },
            modifier = modifier,
        )
        return
    }
    val captureState by acquiredFeature.state.collectAsState()
    val liveFeedback by acquiredFeature.liveFeedback.collectAsState()
    val readiness by acquiredFeature.readiness.collectAsState()
    val nativeCurrent by acquiredFeature.isCurrent.collectAsState()
    val sensorStates by acquiredFeature.sensorConnectionState.collectAsState()
    val currentScope = rememberCoroutineScope()
    // Recovery check. If a pending capture exists for this session, the store decides whether it
    // can be recovered. Otherwise a finalized capture only blocks when the refresh fails while the
    // state is Ready. Any error, including a malformed session UUID, yields 2.
    LaunchedEffect(acquiredFeature, execution.trainingSessionId, execution.revision) {
        recoveryStatus = try {
            val pending = acquiredFeature.pendingProgram(UUID.fromString(execution.trainingSessionId))
            if (pending != null) {
                if (store.recoverPending(pending, execution)) 1 else 2
            } else {
                val finalized = acquiredFeature.finalizedProgram(UUID.fromString(execution.trainingSessionId))
                // Short-circuit order matters. refreshCurrent runs only when a finalized snapshot
                // exists, and the Ready check applies only if that refresh returns false.
                if (finalized == null || store.refreshCurrent(execution) || state !is ProgramExecutionState.Ready) 1 else 2
            }
        } catch (e: Throwable) {
            2
        }
    }
    // The screen stays on only while this feature is current and actually recording.
    ProgramKeepScreenAwake(nativeCurrent && captureState is CaptureSessionState.Recording)
    // A delivered assessment is accepted only when the finalized snapshot matches the delivered
    // context on every identity field and carries an accepted set id. Any mismatch leaves the
    // store untouched.
    LaunchedEffect(captureState) {
        val delivered = captureState as? CaptureSessionState.Delivered ?: return@LaunchedEffect
        val assessment = delivered.outcome as? CaptureAdvanceOutcome.Assessment ?: return@LaunchedEffect
        val snapshot = acquiredFeature.finalizedProgram(
            delivered.context.contextId,
            delivered.context.prescriptionId,
        )
        if (
            snapshot != null &&
            snapshot.context.clientCaptureId == delivered.context.clientCaptureId &&
            snapshot.context.clientSetId == delivered.context.clientSetId &&
            snapshot.context.purpose == delivered.context.purpose &&
            snapshot.context.owner.sameIdentity(delivered.context.owner) &&
            snapshot.context.ordinal == delivered.context.ordinal
        ) {
            val acceptedSetId = snapshot.acceptedSetId
            if (acceptedSetId != null) {
                store.acceptDelivery(delivered.context, assessment, acceptedSetId)
            }
        }
    }
    // While the saved set is still being checked, only closing is offered, so no new set can start
    // over an unrecovered one.
    if (recoveryStatus == 0) {
        ProgramMessageScreen(
            title = "Проверяем сохранённый подход",
            message = "Новый подход пока недоступен.",
            action = "Закрыть",
            onAction = onSafeClose,
            modifier = modifier,
        )
        return
    }
    if (recoveryStatus == 2) {
        ProgramMessageScreen(
            title = "Требуется внимание",
            message = "Не удалось безопасно восстановить сохранённый подход.",
            action = "Закрыть",
            onAction = onSafeClose,
            modifier = modifier,
        )
        return
    }
    // This is non-null only in the Ready state, so the layout check below never runs for other
    // states.
    val readyPrescription = (state as? ProgramExecutionState.Ready)?.prescription
    // Changing the prescription, the assigned load or the equipment profile revision discards the
    // previous layout.
    var layout by remember(
        readyPrescription?.prescriptionId,
        readyPrescription?.assignedLoadKg,
        equipmentProfileRevision,
    ) {
        mutableStateOf<EquipmentResolveRead?>(null)
    }
    LaunchedEffect(readyPrescription?.prescriptionId, readyPrescription?.assignedLoadKg, equipmentProfileRevision) {
        // Clearing first stops a layout resolved for the old load from briefly showing the
        // impossible-layout screen for the new one. Cancellation is rethrown so a superseded run
        // stops instead of writing null.
        layout = null
        val assigned = readyPrescription?.assignedLoadKg ?: return@LaunchedEffect
        layout = try {
            resolveLayout?.invoke(assigned)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
    // The assigned load cannot be built exactly from the available plates.
    val impossibleLayout = layout?.takeIf { it.exact == null && readyPrescription != null }
    // This screen replaces the Ready plan whenever no exact plate combination exists. If there is
    // no nearest lower load, "use nearest" does nothing.
    if (impossibleLayout != null && readyPrescription != null) {
        // readyPrescription is non-null only for Ready, so this cast holds here.
        val ready = state as ProgramExecutionState.Ready
        ProgramImpossibleLayoutScreen(
            requestedLoadText = readyPrescription.assignedLoadKg.soloKgText(),
            nearestLowerText = impossibleLayout.nearestLower?.totalLoadKg?.soloKgText(),
            onUseNearest = {
                impossibleLayout.nearestLower?.totalLoadKg?.let { nearest ->
                    onApplyNearestLoad(ready.execution, readyPrescription.prescriptionId, nearest)
                }
            },
            onEditPlates = onEditPlates,
            modifier = modifier,
        )
        return
    }
    // In Ready, recording is enabled only when this feature is current and readiness reports all
    // required streams. Mean velocity is shown to 2 decimals and velocity loss to 1.
    when (state) {
        ProgramExecutionState.Unconfigured -> ProgramLoadingScreen(modifier)
        is ProgramExecutionState.Starting -> ProgramMessageScreen(
            title = "Подготавливаем запись",
            message = "Проверяем подключение датчиков.",
            action = "Подождите",
            onAction = {},
            modifier = modifier,
        )
        is ProgramExecutionState.Ready -> ProgramNextSetPlanScreen(
            state.prescription.assignedLoadKg.displayKg(),
            state.execution.assessments.map {
                // Previous sets appear in the order the execution lists its assessments. Missing
                // metrics stay null rather than showing zero.
                ProgramPreviousSetUi(
                    ordinal = it.ordinal,
                    meanVelocityText = it.firstEligibleMcvMps?.let { value -> displayNumber(value, 2) },
                    velocityLossText = it.velocityLossPct?.let { value -> displayNumber(value, 1) },
                )
            },
            nativeCurrent && readiness?.hasRequiredStreams == true,
            false,
            { onAdjustWeight(state.execution, state.prescription.prescriptionId) },
            { currentScope.launch { store.startRecording(acquiredFeature) } },
            { onFinished(state.execution, false) },
            { action ->
                when (action) {
                    "sensors" -> onOpenSensors()
                    "weight" -> onAdjustWeight(state.execution, state.prescription.prescriptionId)
                    "warmup" -> onOpenWarmup(state.execution, state.prescription)
                    "free_set" -> onOpenFreeSet()
                    else -> currentScope.launch { store.startRecording(acquiredFeature) }
                }
            },
            modifier = modifier,
        )
        is ProgramExecutionState.Recording -> {
            // This is null whenever capture is not in its Recording state, and then the live
            // dashboard is shown.
            val captureRecording = captureState as? CaptureSessionState.Recording
            if (captureRecording?.interrupted == true) {
                RecordingConnectionLostScreen(
                    reconnectingSide = when (captureRecording.interruptedSide) {
                        // Any side other than LEFT or RIGHT, including null, is shown as "L/R".
                        SensorSide.LEFT -> "L"
                        SensorSide.RIGHT -> "R"
                        else -> "L/R"
                    },
                    onOpenDevices = { currentScope.launch { acquiredFeature.reconnect() } },
                    onContinueWithLastGoodData = {
                        currentScope.launch { store.finishWithLastGoodData(acquiredFeature) }
                    },
                    modifier = modifier,
                )
                // An interrupted recording shows only the reconnect screen, never the dashboard.
                return
            }
            val liveFeedbackState = liveFeedback
            // For example, min 3 and max 5 give 3..5. Velocity-stop feedback gets null instead of
            // this range when min is 0 or greater than max.
            val targetRange = state.prescription.targetRepsMin..state.prescription.targetRepsMax
            // The velocity-loss feedback only applies to a valid target range.
            val velocityStop = rememberLiveTrainingFeedback(
                state.prescription.prescriptionId,
                liveFeedbackState.provisionalRepCount,
                if (state.prescription.targetRepsMin in 1..state.prescription.targetRepsMax) targetRange else null,
                liveFeedbackState.velocityLossPercent,
                state.execution.velocityLossCapPct.toDouble(),
            )
            val provisionalReps = liveFeedbackState.provisionalRepCount
            // Precedence matters: a velocity stop overrides the rep count. With a 3..5 target, 6
            // reps are exceeded, 4 are reached and 2 are in progress.
            val targetPalette = when {
                velocityStop -> LiveRecordingPalette.TARGET_EXCEEDED
                provisionalReps > state.prescription.targetRepsMax -> LiveRecordingPalette.TARGET_EXCEEDED
                provisionalReps >= state.prescription.targetRepsMin -> LiveRecordingPalette.TARGET_REACHED
                else -> LiveRecordingPalette.IN_PROGRESS
            }
            // The arguments are positional, so their order must match the LiveRecordingDashboardUi
            // constructor.
            val dashboardUi = LiveRecordingDashboardUi(
                provisionalReps,
                liveFeedbackState.lastAcceptedRep?.velocityMps,
                liveFeedbackState.acceptedReps.map { it.velocityMps },
                liveFeedbackState.velocityLossPercent,
                targetPalette,
                targetRange,
                programConnected(sensorStates, programSensorsScope, BoundSide.LEFT),
                programConnected(sensorStates, programSensorsScope, BoundSide.RIGHT),
                false,
                if (velocityStop) {
                    "Скорость упала. Верните штангу на стойки"
                } else {
                    "Поднимайте с максимальной скоростью"
                },
            )
            LiveRecordingDashboard(
                dashboardUi,
                { currentScope.launch { store.stopRecording(acquiredFeature) } },
                { currentScope.launch { store.cancelRecording(acquiredFeature) } },
            )
        }
        is ProgramExecutionState.Delivering -> when (captureState) {
            is CaptureSessionState.PersistenceFailed -> ProgramPendingScreen(
                title = "Не удалось сохранить запись.",
                action = { currentScope.launch { acquiredFeature.retryPersistence() } },
                modifier = modifier,
            )
            is CaptureSessionState.DeliveryFailed -> ProgramPendingScreen(
                title = "Не удалось доставить запись.",
                action = { currentScope.launch { acquiredFeature.retryDelivery(state.execution) } },
                modifier = modifier,
            )
            else -> ProgramPendingScreen(
                title = "Отправляем запись и ждём оценку сервера.",
                modifier = modifier,
            )
        }
        is ProgramExecutionState.Assessment -> ProgramAssessmentScreen(
            result = state.assessment.toAssessmentUi(
                totalSets = state.execution.workPrescriptions.size,
                nextLoadText = state.prescription.assignedLoadKg.displayKg(),
            ),
            onContinue = store::continueToRest,
            onAdjustWeight = {
                launchMutation(state, currentScope, onMutationBusyChanged) { store.openManual() }
            },
            onFinishAfterThis = { if (!mutationBusy) onFinished(state.execution, false) },
            isSaving = mutationBusy,
            modifier = modifier,
        )
        is ProgramExecutionState.Manual -> ProgramManualScreen(
            ui = ProgramManualUi(
                setNumber = state.assessment.ordinal,
                totalSets = state.execution.workPrescriptions.size,
                currentLoadText = state.prescription.assignedLoadKg.displayKg(),
                recommendationText = "Серверу нужен ваш выбор веса.",
                onePlateIncrementKg = state.execution.plateIncrementKgSnapshot.toDouble(),
                acceptedHeadline = "Подход ${state.assessment.ordinal} выполнен",
            ),
            onDecrease = {
                launchMutation(state, currentScope, onMutationBusyChanged) { store.decreaseManualLoad() }
            },
            onApplyLoad = { load ->
                launchMutation(state, currentScope, onMutationBusyChanged) { store.applyManualLoad(load) }
            },
            onContinue = {
                launchMutation(state, currentScope, onMutationBusyChanged) { store.continueManual() }
            },
            onFinishAfterThis = {
                launchMutation(state, currentScope, onMutationBusyChanged) { store.finishAfterManual() }
            },
            isSaving = mutationBusy,
            modifier = modifier,
        )
        is ProgramExecutionState.Rest -> {
            // nextIndex is zero-based, so nextIndex 2 is displayed as set 3 of the total.
            ProgramRestScreen(
                ui = ProgramRestUi(
                    endsAtMillis = state.endsAtMillis,
                    restSeconds = state.restSeconds,
                    nextSetNumber = state.nextIndex + 1,
                    totalSets = state.execution.workPrescriptions.size,
                    nextLoadText = state.nextLoadKg,
                ),
                onAddThirtySeconds = {
                    launchMutation(state, currentScope, onMutationBusyChanged) { store.extendRest() }
                },
                onSkipRest = {
                    launchMutation(state, currentScope, onMutationBusyChanged) { store.skipRest() }
                },
                onFinishNow = { if (!mutationBusy) onFinished(state.execution, false) },
                isSaving = mutationBusy,
                modifier = modifier,
            )
        }
        is ProgramExecutionState.Stale -> ProgramStaleScreen(
            oldLoadText = state.oldLoadKg,
            refreshedLoadText = state.refreshed.assignedLoadKg.displayKg(),
            onUpdateAndCancel = store::acceptRefreshed,
            onUpdateAndContinue = {
                launchMutation(state, currentScope, onMutationBusyChanged) { store.acceptRefreshedAndContinue() }
            },
            isSaving = mutationBusy,
            modifier = modifier,
        )
        is ProgramExecutionState.Attention -> ProgramMessageScreen(
            title = "Требуется внимание",
            message = "Сохранённый подход нельзя продолжить автоматически.",
            action = "Закрыть",
            onAction = onSafeClose,
            modifier = modifier,
        )
        is ProgramExecutionState.Failed -> ProgramMessageScreen(
            title = "Не удалось продолжить",
            message = state.message,
            action = "Вернуться",
            onAction = store::restore,
            modifier = modifier,
        )
        is ProgramExecutionState.Finished -> {
            // Keying on the session and on serverFinished makes onFinished fire once per pair, not
            // on every recomposition.
            LaunchedEffect(state.execution.trainingSessionId, state.serverFinished) {
                onFinished(state.execution, state.serverFinished)
            }
            ProgramLoadingScreen(modifier)
        }
    }
}
