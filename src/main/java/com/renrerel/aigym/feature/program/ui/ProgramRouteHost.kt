/*
 * Chooses and drives the Compose screens of a training program route, from the program overview
 * through live set recording to the finished-session summary. ProgramRouteHost collects the
 * program, execution and completion store flows. It keeps overlay flags (weight target,
 * unavailable-action message, completion visibility) in a ProgramRoutePresentationHolder and
 * resolves them by a fixed order of early returns before the program state decides. For a non-demo
 * execution, RealProgramExecutionContent acquires a capture feature, recovers saved sets, checks
 * the plate layout, then renders by ProgramExecutionState and launches store and capture calls in
 * coroutines. Demo scopes with a visual state skip all stores and step through sample screens
 * locally.
 */
package com.renrerel.aigym.feature.program.ui

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.capture.CaptureAdvanceOutcome
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.design.HidesPrimaryTabBar
import com.renrerel.aigym.feature.directcalibration.ui.DirectCalibrationCaptureStatusKind
import com.renrerel.aigym.feature.directcalibration.ui.DirectCalibrationCaptureStatusScreen
import com.renrerel.aigym.feature.directcalibration.ui.DirectCalibrationCaptureStatusUi
import com.renrerel.aigym.feature.freeset.EquipmentResolveRead
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationBarbellUi
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationCompletedScreen
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationIntroScreen
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationIntroUi
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationProgressStepUi
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationRejectedScreen
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationStartScreen
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationStepAppearance
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationStepScreen
import com.renrerel.aigym.feature.program.ControlStatus
import com.renrerel.aigym.feature.program.ProgramAcknowledgement
import com.renrerel.aigym.feature.program.ProgramCompletionEvent
import com.renrerel.aigym.feature.program.ProgramCompletionIntent
import com.renrerel.aigym.feature.program.ProgramCompletionRetained
import com.renrerel.aigym.feature.program.ProgramCompletionState
import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramExecutionState
import com.renrerel.aigym.feature.program.ProgramExecutionStore
import com.renrerel.aigym.feature.program.ProgramFailure
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramState
import com.renrerel.aigym.feature.program.ProgramStore
import com.renrerel.aigym.feature.program.ProgramWeightStore
import com.renrerel.aigym.feature.program.ProgramWeightTarget
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import com.renrerel.aigym.feature.program.SoloVbtSessionSummaryRead
import com.renrerel.aigym.feature.program.SoloVbtSetAssessmentRead
import com.renrerel.aigym.feature.program.SoloVbtWorkPrescriptionRead
import com.renrerel.aigym.feature.recording.rememberLiveTrainingFeedback
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboard
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboardUi
import com.renrerel.aigym.feature.recording.ui.LiveRecordingPalette
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.sensors.ui.RecordingConnectionLostScreen
import com.renrerel.aigym.telemetry.SensorSide
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Hosts the program route: wires the stores and their side effects and picks the screen
 * for the current program, execution and completion state.
 */
@Composable
fun ProgramRouteHost(
    store: ProgramStore,
    executionStore: ProgramExecutionStore?,
    completionStore: ProgramCompletionStore,
    weightStore: ProgramWeightStore,
    scope: ProgramScope,
    sensorsScope: SensorsScope?,
    acquireRealCaptureFeature: suspend (SensorsScope) -> RealCaptureFeature?,
    visualState: ProgramExecutionVisualState? = null,
    presentation: ProgramRoutePresentationHolder,
    onClose: () -> Unit,
    onSensors: () -> Unit,
    onOpenFreeSet: (String?) -> Unit,
    onOpenWarmup: (SoloVbtSessionExecutionRead, SoloVbtWorkPrescriptionRead) -> Unit,
    onAcknowledged: (ProgramAcknowledgement) -> Unit,
    onCompletionAcknowledged: (ProgramCompletionEvent) -> Unit,
    resolveLayout: (suspend (ProgramScope, BigDecimal) -> EquipmentResolveRead)? = null,
    equipmentProfileRevision: Int? = null,
    onEditPlates: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Demo scopes with a visual state skip the stores entirely.
    if (scope.isDemo && visualState != null) {
        // The demo path hides the tab bar every time it runs. The store-driven path below hides it
        // only while an execution, the weight editor or completion is showing.
        HidesPrimaryTabBar()
        ProgramExecutionVisualScreen(
            state = visualState,
            onClose = onClose,
            onEditPlates = onEditPlates,
            modifier = modifier,
        )
        // Returning here skips every LaunchedEffect below, so a demo scope with a visual state
        // never configures, loads or collects the stores.
        return
    }
    val stateValue by store.state.collectAsState()
    // When executionStore is null, a remembered MutableStateFlow holding Unconfigured is collected
    // instead. executionStateValue therefore always has a value, and the same flow object is
    // reused across recompositions.
    val executionStateValue by (executionStore?.state
        ?: remember { MutableStateFlow(ProgramExecutionState.Unconfigured) }).collectAsState()
    // The State holder itself is kept next to its delegated value because handleBackPress receives
    // the holder and reads its value at the moment Back is pressed.
    val completionStateHolder = completionStore.state.collectAsState()
    val completionStateValue by completionStateHolder
    // These three are delegated to properties of the presentation holder. Reads and writes here go
    // to the same object that handleBackPress, onWeightResult, applyNearestWeight and the finish
    // helpers receive, so a change made by any of them is what this function reads on its next
    // pass.
    var unavailableChildAction by presentation::unavailableChildAction
    var showCompletion by presentation::showCompletion
    var weightTarget by presentation::weightTarget
    val coroutine = rememberCoroutineScope()
    // The acknowledgement collector below is keyed only on store and scope, so it reads the
    // callback through this updated State and always calls the latest onAcknowledged without
    // restarting the collection.
    val currentAcknowledged = rememberUpdatedState(onAcknowledged)
    // Both flags are remembered per scope, so switching to another scope starts them at false.
    // applyingNearest stays a MutableState object rather than a delegate because
    // applyNearestWeight receives it and toggles it from a coroutine.
    var resolvingStart by remember(scope) { mutableStateOf(false) }
    val applyingNearest = remember(scope) { mutableStateOf(false) }
    // Runs again whenever a store instance or the scope changes. consumeInitialHydration on the
    // holder decides whether this pass does any work. When it does, all three stores are
    // configured for the scope before the program store's load is called.
    LaunchedEffect(store, executionStore, completionStore, scope) {
        if (!presentation.consumeInitialHydration(scope, store, executionStore, completionStore)) return@LaunchedEffect
        store.configure(scope)
        executionStore?.configure(scope)
        completionStore.configure(scope)
        store.load(scope)
    }
    // Collects program acknowledgements for as long as this store and scope pair is composed. A
    // new store or scope cancels this collection and starts another.
    LaunchedEffect(store, scope) {
        store.acknowledgements.collect(ProgramAcknowledgementCollector(scope, currentAcknowledged))
    }
    // Completion events are collected with the program store also handed to the collector. The
    // effect restarts when either store or the scope changes.
    LaunchedEffect(completionStore, store, scope) {
        completionStore.events.collect(ProgramCompletionCollector(scope, onCompletionAcknowledged, store))
    }
    // States that belong to another scope are treated as not configured.
    val scopedState: ProgramState = when (val value = stateValue) {
        is ProgramState.Loading -> if (value.scope == scope) value else ProgramState.Unconfigured
        is ProgramState.Failed -> if (value.scope == scope) value else ProgramState.Unconfigured
        is ProgramState.Ready -> if (value.scope == scope) value else ProgramState.Unconfigured
        // Unconfigured passes through as is. For example, a Ready state whose scope is A, while
        // this host shows scope B, becomes Unconfigured and draws the loading screen.
        ProgramState.Unconfigured -> ProgramState.Unconfigured
    }
    // scopeOrNull gives null for Unconfigured, and scope is a non-null parameter. So
    // completionState is null both when completion is unconfigured and when it belongs to another
    // scope; later checks treat both the same.
    val completionState =
        completionStateValue.takeIf { it.scopeOrNull() == scope }
    // Uses the raw stateValue rather than scopedState. A Loading state counts as busy even when
    // its scope differs, and so does a Ready state whose control is not Idle. Back navigation is
    // blocked while either holds.
    val controlBusy = stateValue is ProgramState.Loading ||
        (stateValue as? ProgramState.Ready)?.let { it.control != ControlStatus.Idle } == true
    // resolvingStart is set through the onMutationBusyChanged callback that
    // RealProgramExecutionContent receives. An assessment, manual, rest or stale mutation in
    // flight therefore also blocks leaving the route.
    val executionBusy = resolvingStart ||
        executionStateValue is ProgramExecutionState.Starting ||
        executionStateValue is ProgramExecutionState.Recording ||
        executionStateValue is ProgramExecutionState.Delivering
    // Completion counts as resolved once there is a plan (Ready) or a summary (Finished). A
    // Loading or Failed state counts only while it still retains a Finished summary. Loading or
    // Failed that retains only an execution, or nothing, is unresolved.
    val completionResolved =
        completionState is ProgramCompletionState.Ready ||
            completionState is ProgramCompletionState.Finished ||
            when (completionState) {
                is ProgramCompletionState.Loading -> completionState.retained is ProgramCompletionRetained.Finished
                is ProgramCompletionState.Failed -> completionState.retained is ProgramCompletionRetained.Finished
                else -> false
            }
    // Non-null only when the program state for this scope is Ready and its snapshot carries an
    // execution. Loading, failed, unconfigured and foreign-scope states all give null.
    val execution = (scopedState as? ProgramState.Ready)?.snapshot?.execution
    val executionVisible = execution != null
    // The tab bar is hidden whenever any full-screen layer can be drawn: an execution, an open
    // weight editor, or the completion flow.
    if (executionVisible || weightTarget != null || showCompletion) {
        HidesPrimaryTabBar()
    }
    val executionChrome =
        executionStateValue is ProgramExecutionState.Manual ||
            executionStateValue is ProgramExecutionState.Rest ||
            executionStateValue is ProgramExecutionState.Stale ||
            executionStateValue is ProgramExecutionState.Delivering ||
            executionStateValue is ProgramExecutionState.Attention
    // Chrome is shown for the weight editor and messages, for execution states that need it unless
    // completion is being shown, until completion is resolved while shown, and otherwise
    // whenever no execution is visible.
    ProgramCompletionChrome(
        weightTarget != null || unavailableChildAction != null ||
            (!showCompletion && executionChrome) ||
            (if (showCompletion) !completionResolved else !executionVisible),
    )
    // Back is always intercepted; it closes the topmost layer first and leaves the route only
    // when nothing is busy.
    BackHandler(true) {
        // The same presentation holder fills the weight, child-action and completion holder
        // parameters. completionBusy is true only while completion is Loading. The busy flag
        // combines program control work with the execution states Starting, Recording and
        // Delivering and the start or mutation flag.
        handleBackPress(
            completionStore,
            scope,
            completionState is ProgramCompletionState.Loading,
            controlBusy || executionBusy,
            onClose,
            presentation,
            presentation,
            completionStateHolder,
            presentation,
        )
    }
    // Early returns set the screen priority: unavailable action message, then the nearest weight
    // being applied, then the weight editor, then completion, and only then the program state.
    unavailableChildAction?.let { message ->
        ProgramMessageScreen(
            title = "Действие пока недоступно",
            detail = message,
            actionTitle = "Вернуться к плану",
            onAction = { unavailableChildAction = null },
            modifier = modifier,
        )
        // Clearing the message through its action sets the holder value to null, so the next pass
        // falls through to the remaining screens.
        return
    }
    // This single callback serves both the weight editor's onApplied and the nearest-weight
    // shortcut. Either path refreshes the stores through onWeightResult and closes the editor and
    // completion layers.
    val onWeightApplied: (SoloVbtSessionExecutionRead) -> Unit = { updated ->
        onWeightResult(store, scope, executionStore, completionStore, weightStore, coroutine, presentation, presentation, updated)
    }
    // While the nearest lower weight is being applied, a loading screen replaces everything below
    // it, including an open weight editor.
    if (applyingNearest.value) {
        ProgramLoadingScreen(modifier)
        return
    }
    // The weight editor takes priority over completion. Choosing Adjust weight inside the
    // completion plan sets weightTarget, which immediately covers the completion screen.
    weightTarget?.let { target ->
        ProgramWeightRouteContent(
            store = weightStore,
            scope = scope,
            target = target,
            onClose = { weightTarget = null },
            onApplied = onWeightApplied,
            modifier = modifier,
        )
        return
    }
    // Example: right after finish is requested, showCompletion is true but the completion store
    // may still be Unconfigured or reporting another scope. completionState is then null or
    // Unconfigured, and a loading screen is shown until it catches up.
    if (showCompletion && (completionState == null || completionState == ProgramCompletionState.Unconfigured)) {
        ProgramLoadingScreen(modifier)
        return
    }
    // This condition is the exact complement of the previous one within showCompletion, so any
    // completion state reaching here is a configured state for this scope.
    if (showCompletion && completionState != null && completionState != ProgramCompletionState.Unconfigured) {
        // Cancelling finish tells the store first and then hides completion, so the host returns
        // to the program screens for the same scope.
        CompletionContent(
            state = completionState,
            scope = scope,
            completionStore = completionStore,
            onClose = { dismissCompletion(onClose, presentation) },
            onAnotherSetUnavailable = { onOpenFreeSet(null) },
            onAdjustWeight = { preparingExecution, prescriptionId ->
                weightTarget = ProgramWeightTarget(preparingExecution.trainingSessionId, prescriptionId)
            },
            onCancelFinish = {
                completionStore.cancelFinish(scope)
                showCompletion = false
            },
            modifier = modifier,
        )
        return
    }
    // Reached only when no overlay is active and completion is hidden. From here the program state
    // alone chooses the screen.
    when (scopedState) {
        ProgramState.Unconfigured, is ProgramState.Loading -> ProgramLoadingScreen(modifier)
        is ProgramState.Failed -> ProgramFailureScreen(scopedState, { coroutine.launch { retryProgramState(scopedState, store, scope) } }, modifier)
        is ProgramState.Ready -> {
            // Only the Ready branch can reach the real capture flow, and only for a non-demo scope
            // with an execution. A demo scope without a visual state, or a scope with no
            // execution, gets the plain ready screen.
            val readyExecution = scopedState.snapshot.execution
            if (scope.isDemo || readyExecution == null) {
                ProgramReadyScreen(
                    ready = scopedState,
                    onClose = onClose,
                    onStart = { sessionId -> coroutine.launch { startSession(store, scope, sessionId) } },
                    onPause = { coroutine.launch { pauseSession(store, scope) } },
                    onResume = { coroutine.launch { resumeSession(store, scope) } },
                    onFinishExecution = { finishedExecution ->
                        unavailableChildAction = null
                        coroutine.launch {
                            // finishPlan receives property references to the holder's flags rather
                            // than their current values, so it can show completion or set a
                            // message after its suspending work ends.
                            finishPlan(completionStore, scope, finishedExecution, presentation::showCompletion, presentation::unavailableChildAction)
                        }
                    },
                    onChildUnavailable = { unavailableChildAction = it },
                    onAdjustWeight = { target, prescriptionId ->
                        weightTarget = ProgramWeightTarget(target.trainingSessionId, prescriptionId)
                    },
                    modifier = modifier,
                )
            } else {
                // Binds the current scope into the caller's resolver. When no resolver is given,
                // null is passed on. RealProgramExecutionContent then never computes a layout, so
                // the impossible-layout screen cannot appear.
                val resolve: (suspend (BigDecimal) -> EquipmentResolveRead)? = if (resolveLayout == null) {
                    null
                } else {
                    { bodyWeight: BigDecimal -> resolveLayout(scope, bodyWeight) }
                }
                // requireNotNull throws IllegalArgumentException if executionStore is null. A
                // non-demo scope with a ready execution therefore needs an execution store.
                RealProgramExecutionContent(
                    resolve,
                    equipmentProfileRevision,
                    onEditPlates,
                    { currentExecution, prescriptionId, weight ->
                        val target = ProgramWeightTarget(currentExecution.trainingSessionId, prescriptionId)
                        coroutine.launch {
                            // applyNearestWeight receives the applyingNearest state, which drives
                            // the loading screen above, and the weightTarget property. It reports
                            // success through onWeightApplied.
                            applyNearestWeight(weightStore, scope, target, weight, onWeightApplied, applyingNearest, presentation::weightTarget)
                        }
                    },
                    requireNotNull(executionStore),
                    executionStateValue,
                    readyExecution,
                    scope,
                    sensorsScope,
                    acquireRealCaptureFeature,
                    { target, prescriptionId ->
                        weightTarget = ProgramWeightTarget(target.trainingSessionId, prescriptionId)
                    },
                    onSensors,
                    { unavailableChildAction = it },
                    { currentExecution ->
                        if (currentExecution.isActiveAndUnfinished()) {
                            // Extra sets open only for an ACTIVE execution that still has a
                            // prescription without an assessment. For example, with three
                            // prescriptions and three assessments, the message below is shown
                            // instead.
                            onOpenFreeSet(currentExecution.trainingSessionId)
                        } else {
                            unavailableChildAction = "Дополнительный подход доступен только в незавершённой тренировке."
                        }
                    },
                    { currentExecution, prescription -> onOpenWarmup(currentExecution, prescription) },
                    { starting -> resolvingStart = starting },
                    resolvingStart,
                    onClose,
                    { finishedExecution, serverFinished ->
                        unavailableChildAction = null
                        coroutine.launch {
                            // serverFinished comes from the execution content's onFinished.
                            // closeReady, closeAssessment and closeRest pass false, and the
                            // Finished execution state passes its own flag.
                            openCompletion(completionStore, scope, finishedExecution, serverFinished, presentation::showCompletion, presentation::unavailableChildAction)
                        }
                    },
                    modifier,
                )
            }
        }
    }
}

/**
 * Maps each ProgramCompletionState case to a screen. Unconfigured draws nothing, because the host
 * shows a loading screen before this function is reached in that case.
 */
@Composable
private fun CompletionContent(state: ProgramCompletionState, scope: ProgramScope, completionStore: ProgramCompletionStore, onClose: () -> Unit, onAnotherSetUnavailable: () -> Unit, onAdjustWeight: (SoloVbtSessionExecutionRead, String) -> Unit, onCancelFinish: () -> Unit, modifier: Modifier) {
    // Finish, confirm, reopen and retry calls launch in this composition-bound scope. They are
    // cancelled if CompletionContent leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // Session for which advancing has already been requested, so it is requested only once.
    var advancedSessionId by remember(scope) { mutableStateOf<String?>(null) }
    // A Ready plan clears the guard, so finishing the same session again later can trigger a new
    // advance.
    LaunchedEffect(state) {
        if (state is ProgramCompletionState.Ready) advancedSessionId = null
    }
    when (state) {
        ProgramCompletionState.Unconfigured -> Unit
        is ProgramCompletionState.Confirming -> ProgramFinishConfirmationScreen(
            completedSets = state.prompt.completedAssessments,
            totalSets = state.prompt.prescriptionCount,
            isBusy = false,
            onContinue = onCancelFinish,
            onFinish = { launchConfirmFinish(coroutineScope, completionStore, scope) },
            modifier = modifier,
        )
        is ProgramCompletionState.Ready -> CompletionPlan(
            execution = state.execution,
            isBusy = false,
            onFinish = { launchRequestFinish(coroutineScope, completionStore, scope) },
            onUnavailable = onAnotherSetUnavailable,
            onAdjustWeight = onAdjustWeight,
            modifier = modifier,
        )
        is ProgramCompletionState.Finished -> {
            // The advance effect is keyed on the training session id. It restarts only for a new
            // session or when the Finished branch re-enters the composition.
            val trainingSessionId = state.execution.trainingSessionId
            LaunchedEffect(trainingSessionId) {
                // The guard prevents a second advance for the same session. Example: Finished,
                // then Loading that retains Finished, then Finished again with the same id. The
                // effect relaunches, but advancedSessionId already matches, so advance is not
                // called again. No advance starts while one is running or while the summary is
                // being reopened.
                if (!state.advancing && !state.reopening && advancedSessionId != state.execution.trainingSessionId) {
                    advancedSessionId = state.execution.trainingSessionId
                    completionStore.advance(scope)
                }
            }
            // The summary stays visible but busy while an advance or reopen is in progress.
            CompletionSummaryContent(summary = state.summary, isBusy = state.advancing || state.reopening, onDone = onClose, onAnotherSet = onAnotherSetUnavailable, onReopen = { launchReopen(coroutineScope, completionStore, scope) }, modifier = modifier)
        }
        is ProgramCompletionState.Loading -> when (val retained = state.retained) {
            is ProgramCompletionRetained.Finished -> CompletionSummaryContent(summary = retained.summary, isBusy = true, onDone = onClose, onAnotherSet = onAnotherSetUnavailable, onReopen = { launchReopen(coroutineScope, completionStore, scope) }, modifier = modifier)
            else -> ProgramLoadingScreen(modifier)
        }
        is ProgramCompletionState.Failed -> when (val retained = state.retained) {
            is ProgramCompletionRetained.Execution, null -> {
                // A Failed state with no retained summary shows a message screen. UNAUTHORIZED
                // picks the sign-in title. refreshRequired picks both the detail text and the
                // action label, and the action always launches retryCompletion with this failed
                // state.
                val title = if (state.error == ProgramFailure.UNAUTHORIZED) "Нужно войти заново" else "Тренировка пока недоступна"
                val message = if (state.refreshRequired) "Статус тренировки изменился. Обновите данные, прежде чем продолжить." else "Не удалось завершить тренировку."
                val action = if (state.refreshRequired) "Обновить" else "Повторить"
                ProgramMessageScreen(title, message, action, { launchRetry(coroutineScope, state, completionStore, scope) }, modifier)
            }
            is ProgramCompletionRetained.Finished -> CompletionSummaryContent(retained.summary, false, onClose, onAnotherSetUnavailable, { launchReopen(coroutineScope, completionStore, scope) }, false, if (state.intent is ProgramCompletionIntent.Reopen) "Не удалось вернуть тренировку. Итог сохранён." else "Не удалось перейти к следующей тренировке. Итог сохранён.", { launchRetry(coroutineScope, state, completionStore, scope) }, modifier)
        }
    }
}

private fun completionContentFunLambda1(state: MutableState<String>): String = state.value

/**
 * Each launch helper below starts one coroutine in the given scope and returns at once; the store
 * call runs inside it.
 */
private fun launchRequestFinish(scope: CoroutineScope, store: ProgramCompletionStore, programScope: ProgramScope) {
    scope.launch { store.requestFinish(programScope) }
}

private fun launchConfirmFinish(scope: CoroutineScope, store: ProgramCompletionStore, programScope: ProgramScope) {
    scope.launch { confirmCompletionFinish(store, programScope) }
}

private fun launchReopen(scope: CoroutineScope, store: ProgramCompletionStore, programScope: ProgramScope) {
    scope.launch { reopenCompletion(store, programScope) }
}

private fun launchRetry(scope: CoroutineScope, state: ProgramCompletionState, store: ProgramCompletionStore, programScope: ProgramScope) {
    scope.launch { retryCompletion(state, store, programScope) }
}

/**
 * Picks the first work prescription that has no assessment with its id, but only while the
 * execution state is ACTIVE. Example: prescriptions p1, p2, p3 with an assessment for p1 give p2.
 * The same prescriptions in a PAUSED execution give null and show the message.
 */
@Composable
private fun CompletionPlan(execution: SoloVbtSessionExecutionRead, isBusy: Boolean, onFinish: () -> Unit, onUnavailable: () -> Unit, onAdjustWeight: (SoloVbtSessionExecutionRead, String) -> Unit, modifier: Modifier) {
    // First prescription that has no assessment recorded yet
    val nextPrescription = execution.workPrescriptions.firstOrNull { prescription ->
        execution.assessments.none { it.prescriptionId == prescription.prescriptionId }
    }
        ?.takeIf { execution.state == "ACTIVE" }
    // With no next prescription, the only action sends the user to the unavailable handler. The
    // session itself is left untouched.
    if (nextPrescription == null) {
        ProgramMessageScreen(
            title = "План требует следующего шага",
            detail = "Сессия не готова к следующему подходу.",
            actionTitle = "К обзору",
            onAction = onUnavailable,
            modifier = modifier,
        )
        return
    }
    // Recording cannot start from the completion plan: captureReady is false and Start recording
    // routes to the unavailable handler.
    ProgramNextSetPlanScreen(
        weight = nextPrescription.assignedLoadKg.displayKg(),
        previousSets = execution.assessments.map {
            ProgramPreviousSetUi(
                ordinal = it.ordinal,
                velocity = it.firstEligibleMcvMps?.displayNumber(2),
                velocityLoss = it.velocityLossPct?.displayNumber(1),
            )
        },
        captureReady = false,
        isBusy = isBusy,
        onAdjustWeight = remember(onAdjustWeight, execution, nextPrescription) {
            { onAdjustWeight(execution, nextPrescription.prescriptionId) }
        },
        onStartRecording = onUnavailable,
        onOpenMoreAction = remember(onAdjustWeight, execution, nextPrescription, onUnavailable) {
            { action: String ->
                if (action == "Изменить вес подхода") {
                    // Menu items are matched by their exact label text. Only the weight label
                    // edits the next prescription; every other label is treated as unavailable.
                    onAdjustWeight(execution, nextPrescription.prescriptionId)
                } else {
                    onUnavailable()
                }
            }
        },
        onFinishTraining = onFinish,
        modifier = modifier,
    )
}

/**
 * UNAUTHORIZED changes only the title. refreshRequired changes the detail and the action label,
 * and the action always calls onRetry.
 */
@Composable
private fun ProgramFailureScreen(failed: ProgramState.Failed, onRetry: () -> Unit, modifier: Modifier) {
    ProgramMessageScreen(
        title = if (failed.error == ProgramFailure.UNAUTHORIZED) "Нужно войти заново" else "Программа пока недоступна",
        detail = if (failed.refreshRequired) "Статус программы изменился. Обновите данные, прежде чем продолжить." else "Не удалось получить актуальное состояние программы.",
        actionTitle = if (failed.refreshRequired) "Обновить" else "Повторить",
        onAction = onRetry,
        modifier = modifier,
    )
}

// Draws the program screen once the program state is Ready, choosing between the set plan,
// a message, and the program overview.
@Composable
private fun ProgramReadyScreen(
    ready: ProgramState.Ready,
    onClose: () -> Unit,
    onStart: (String) -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onFinishExecution: (SoloVbtSessionExecutionRead) -> Unit,
    onChildUnavailable: (String) -> Unit,
    onAdjustWeight: (SoloVbtSessionExecutionRead, String) -> Unit,
    modifier: Modifier,
) {
    // An execution in the snapshot takes precedence over the active program. The overview is
    // reached only when there is no execution.
    val snapshot = ready.snapshot
    val active = snapshot.activeProgram
    val execution = snapshot.execution
    if (execution != null) {
        // Первый рабочий подход, для которого ещё нет оценки.
        val nextPrescription = execution.workPrescriptions.firstOrNull { prescription ->
            execution.assessments.none { it.prescriptionId == prescription.prescriptionId }
        }
        // A next prescription alone is not enough; the execution must also be ACTIVE for the set
        // plan to be shown.
        if (nextPrescription != null && execution.state == "ACTIVE") {
            ProgramNextSetPlanScreen(
                weight = nextPrescription.assignedLoadKg.displayKg(),
                previousSets = execution.assessments.map { assessment ->
                    ProgramPreviousSetUi(
                        ordinal = assessment.ordinal,
                        velocity = assessment.firstEligibleMcvMps?.displayNumber(2),
                        velocityLoss = assessment.velocityLossPct?.displayNumber(1),
                    )
                },
                captureReady = false,
                isBusy = ready.control != ControlStatus.Idle,
                onAdjustWeight = { onAdjustWeight(execution, nextPrescription.prescriptionId) },
                onStartRecording = { onChildUnavailable("Запись подхода пока не подключена. Подход не начат и программа не изменена.") },
                onFinishTraining = { onFinishExecution(execution) },
                onOpenMoreAction = { action ->
                    if (action == "Изменить вес подхода") onAdjustWeight(execution, nextPrescription.prescriptionId)
                    else onChildUnavailable("$action пока не подключено. Тренировка не изменена.")
                },
                modifier = modifier,
            )
        } else {
            // Нет следующего подхода или сессия не активна: показываем сообщение, сессию не завершаем.
            ProgramMessageScreen(
                title = "План требует следующего шага",
                detail = "Дальнейший сценарий тренировки будет подключён отдельным пакетом. Сессия не завершена.",
                actionTitle = "К обзору",
                onAction = onClose,
                modifier = modifier,
            )
        }
        // Returning here keeps an execution from ever falling through to the program overview.
        return
    }
    // With neither an execution nor an active program, only a message with a close action is
    // offered.
    if (active == null) {
        ProgramMessageScreen(
            title = "Программа пока не назначена",
            detail = "Назначение программы требует отдельного сценария калибровки. Мы не создаём программу автоматически.",
            actionTitle = "На главный экран",
            onAction = onClose,
            modifier = modifier,
        )
        return
    }
    val session = active.session
    // Derived values, for example: week = dayOffset / 7 + 1, so dayOffset 9 gives week 2. Block
    // percentage is loadPercentage × 100 rounded half-up, so 0.725 gives 73. Rest shows as m:ss,
    // so 150 seconds gives 2:30. The start action resumes a PAUSED program and otherwise starts
    // session.id.
    ProgramOverviewScreen(
        overview = ProgramOverviewUi(
            goalTitle = active.goal.goalTitle(),
            state = if (active.state == "PAUSED") ProgramOverviewUi.State.Paused else ProgramOverviewUi.State.Active,
            sessionOrdinal = session.ordinal,
            totalSessions = session.total,
            weekNumber = session.dayOffset / 7 + 1,
            blockPercentage = session.loadPercentage.multiply(BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).toInt(),
            workSetCount = session.workSetCount,
            restTitle = String.format("%d:%02d", session.restSeconds / 60, session.restSeconds % 60),
        ),
        isBusy = ready.control != ControlStatus.Idle,
        onStart = { if (active.state == "PAUSED") onResume() else onStart(session.id) },
        onPause = onPause,
        onClose = onClose,
        modifier = modifier,
    )
}

/** Shows a sample screen for each execution visual state; callbacks switch between the states locally. */
@Composable
private fun ProgramExecutionVisualScreen(
    state: ProgramExecutionVisualState,
    onClose: () -> Unit,
    onEditPlates: () -> Unit,
    modifier: Modifier,
) {
    // Keyed on the incoming state, so the local visual state resets whenever the caller passes a
    // different one. Callbacks below change only this local value.
    var visualState by remember(state) {
        mutableStateOf(state)
    }
    // Back always closes the demo route; nothing else in it can be busy.
    BackHandler { onClose() }
    // Dark chrome is used for every visual state except the three assessment samples.
    ProgramCompletionChrome(
        dark = visualState !in setOf(
            ProgramExecutionVisualState.CONTINUE,
            ProgramExecutionVisualState.ADJUST,
            ProgramExecutionVisualState.STOP,
        ),
    )
    // The rest end time is fixed per visual state so recomposition does not restart the countdown.
    val restEndsAtMillis = remember(visualState) {
        // REST_ELAPSED gets an end time of 0, which is already past. The other states get a fixed
        // offset from the moment visualState last changed.
        if (visualState == ProgramExecutionVisualState.REST_ELAPSED) 0L else System.currentTimeMillis() + 192_000L
    }
    when (visualState) {
        ProgramExecutionVisualState.CONTINUE,
        ProgramExecutionVisualState.ADJUST,
        ProgramExecutionVisualState.STOP,
        -> {
            // One branch covers three decisions. STOP and ADJUST set flags; CONTINUE is the case
            // where neither is set, and only ADJUST shows a lower next weight.
            val stop = visualState == ProgramExecutionVisualState.STOP
            val adjust = visualState == ProgramExecutionVisualState.ADJUST
            val nextWeight = if (visualState == ProgramExecutionVisualState.ADJUST) "77,5" else "80"
            ProgramAssessmentScreen(
                model = ProgramAssessmentUi(
                    ordinal = 1,
                    total = 3,
                    currentWeightKg = nextWeight,
                    decisionTitle = if (stop) {
                        "Тренировка завершена"
                    } else if (adjust) {
                        "Снизим вес"
                    } else {
                        "Продолжаем"
                    },
                    decisionDetail = if (stop) {
                        "Сервер остановил подход по правилу скорости."
                    } else if (adjust) {
                        "Скорость упала быстрее границы цели."
                    } else {
                        "Скорость в пределах нормы. Следующий подход — тот же вес $nextWeight кг."
                    },
                    stop,
                    null,
                    null,
                    null,
                    if (stop) null else nextWeight,
                    240,
                    isContinue = !stop && !adjust,
                ),
                onContinue = { visualState = ProgramExecutionVisualState.REST_ACTIVE },
                onRepeat = { visualState = ProgramExecutionVisualState.CONTINUE },
                onFinish = onClose,
                modifier = modifier,
            )
        }
        // Both keep-current and use-load move to the active rest sample; repeat returns to the
        // CONTINUE assessment.
        ProgramExecutionVisualState.MANUAL ->
            ProgramManualScreen(
                model = ProgramManualUi(
                    ordinal = 1,
                    total = 3,
                    currentWeightKg = "80",
                    reasonText = "Выберите вес",
                    incrementKg = 2.5,
                    completedSetsNote = "Подход выполнен",
                ),
                { visualState = ProgramExecutionVisualState.REST_ACTIVE },
                { _ -> visualState = ProgramExecutionVisualState.REST_ACTIVE },
                { visualState = ProgramExecutionVisualState.CONTINUE },
                onClose,
                modifier = modifier,
            )
        // Both rest states share one screen; they differ only through restEndsAtMillis above.
        ProgramExecutionVisualState.REST_ACTIVE,
        ProgramExecutionVisualState.REST_ELAPSED,
        -> ProgramRestScreen(
            model = ProgramRestUi(
                endsAtMillis = restEndsAtMillis,
                restSeconds = 240,
                nextOrdinal = 2,
                total = 3,
                nextWeightKg = "80",
            ),
            onStartNext = { visualState = ProgramExecutionVisualState.CONTINUE },
            onRepeat = { visualState = ProgramExecutionVisualState.CONTINUE },
            onFinish = onClose,
            modifier = modifier,
        )
        // Either choice returns to the CONTINUE sample; no load is actually changed.
        ProgramExecutionVisualState.STALE ->
            ProgramStaleScreen(
                oldLoad = "80",
                newLoad = "77,5",
                onAcceptNew = { visualState = ProgramExecutionVisualState.CONTINUE },
                onKeepOld = { visualState = ProgramExecutionVisualState.CONTINUE },
                modifier = modifier,
            )
        // Retry returns to the CONTINUE sample.
        ProgramExecutionVisualState.PENDING ->
            ProgramPendingScreen(
                message = "Запись ждёт отправки. Повтор не создаст новый файл.",
                onRetry = { visualState = ProgramExecutionVisualState.CONTINUE },
                modifier = modifier,
            )
        // soloKgText rounds to one decimal, HALF_EVEN: 71.25 becomes 71.2 and shows as 71,2, while
        // 70 becomes 70.0 and then 70. Setting the nearest weight does nothing here.
        ProgramExecutionVisualState.IMPOSSIBLE_LAYOUT ->
            ProgramImpossibleLayoutScreen(
                requestedKg = BigDecimal("71.25").soloKgText(),
                nearestLowerKg = BigDecimal("70").soloKgText(),
                onSetNearest = {},
                onEditPlates = onEditPlates,
                modifier = modifier,
            )
        // Both recording choices are no-ops in the demo.
        ProgramExecutionVisualState.CONNECTION_LOST ->
            RecordingConnectionLostScreen(
                sideLabel = "L",
                onContinueRecording = {},
                onSaveRecordingAsIs = {},
                modifier = modifier,
            )
        // The saving and recovering samples pass no actions.
        ProgramExecutionVisualState.DIRECT_SAVING ->
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(DirectCalibrationCaptureStatusKind.SAVING),
                modifier = modifier,
            )
        ProgramExecutionVisualState.DIRECT_RECOVERING ->
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(DirectCalibrationCaptureStatusKind.RECOVERING),
                modifier = modifier,
            )
        // The pending sample's primary action goes back to CONTINUE and its secondary action
        // closes the route.
        ProgramExecutionVisualState.DIRECT_PENDING ->
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(
                    kind = DirectCalibrationCaptureStatusKind.PENDING,
                ),
                onPrimaryAction = { visualState = ProgramExecutionVisualState.CONTINUE },
                onSecondaryAction = onClose,
                modifier = modifier,
            )
        // The error sample offers only a primary action, which returns to CONTINUE.
        ProgramExecutionVisualState.DIRECT_ERROR ->
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(
                    kind = DirectCalibrationCaptureStatusKind.ERROR,
                    detail = "Не удалось сохранить состояние подхода. Повторите действие позже.",
                ),
                onPrimaryAction = { visualState = ProgramExecutionVisualState.CONTINUE },
                modifier = modifier,
            )
        // The terminal sample's only action closes the route.
        ProgramExecutionVisualState.DIRECT_TERMINAL ->
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(
                    kind = DirectCalibrationCaptureStatusKind.TERMINAL,
                    detail = "Этот подход нельзя продолжить автоматически. Вернитесь к плану тренировки.",
                    primaryTitle = "К плану тренировки",
                ),
                onPrimaryAction = onClose,
                modifier = modifier,
            )
        // Starting moves to the intro sample; Later closes the route.
        ProgramExecutionVisualState.LEGACY_START ->
            LegacyCalibrationStartScreen(
                initialKg = BigDecimal("60"),
                plateStepKg = BigDecimal("2.5"),
                onStart = { visualState = ProgramExecutionVisualState.LEGACY_INTRO },
                onLater = onClose,
                modifier = modifier,
            )
        // Three intro variants share one screen. Neither flag set is a fresh start; resumed and
        // ready show saved progress and a restart warning.
        ProgramExecutionVisualState.LEGACY_INTRO,
        ProgramExecutionVisualState.LEGACY_RESUMED,
        ProgramExecutionVisualState.LEGACY_READY,
        -> {
            val resumed = visualState == ProgramExecutionVisualState.LEGACY_RESUMED
            val ready = visualState == ProgramExecutionVisualState.LEGACY_READY
            // Steps use current ordinal 7 when ready (all six accepted), 3 when resumed, and 1
            // otherwise. Continue goes to the completed sample only when ready, and otherwise to
            // the step sample, as the secondary action also does.
            LegacyCalibrationIntroScreen(
                ui = LegacyCalibrationIntroUi(
                    eyebrow = "ЖИМ ЛЁЖА · СИЛА",
                    title = when {
                        ready -> "Продолжим\nсо ступени 6"
                        resumed -> "Продолжим\nсо ступени 3"
                        else -> "Шесть безопасных\nступеней"
                    },
                    detail = when {
                        !resumed && !ready -> "Приложение измерит скорость на растущих весах и сервер подберёт рабочие веса программы. Максимум поднимать не нужно."
                        else -> "Принятые ступени сохранены — повторять их не нужно."
                    },
                    steps = legacyVisualSteps(if (ready) 7 else if (resumed) 3 else 1),
                    showsRestartWarning = resumed || ready,
                    showsTechniqueGuidance = !resumed && !ready,
                    primaryTitle = when {
                        ready -> "Завершить калибровку"
                        resumed -> "Продолжить со ступени 3"
                        else -> "Начать"
                    },
                    secondaryTitle = when {
                        !resumed && !ready -> "Позже"
                        else -> "Начать калибровку заново"
                    },
                    repeatLastOrdinal = when {
                        resumed -> 2
                        ready -> 6
                        else -> null
                    },
                ),
                onContinue = {
                    visualState = when {
                        ready -> ProgramExecutionVisualState.LEGACY_COMPLETED
                        else -> ProgramExecutionVisualState.LEGACY_STEP
                    }
                },
                onRepeatLast = null,
                onSecondary = {
                    visualState = ProgramExecutionVisualState.LEGACY_STEP
                },
                modifier = modifier,
            )
        }
        // Starting recording here jumps to the rejected sample; opening sensors stays on the same
        // step.
        ProgramExecutionVisualState.LEGACY_STEP ->
            LegacyCalibrationStepScreen(
                ordinal = 3,
                total = 6,
                loadPercentage = "60%",
                weightKg = BigDecimal("60"),
                targetRepsMin = 1,
                targetRepsMax = 3,
                barbell = LegacyCalibrationBarbellUi(
                    platesPerSide = listOf(BigDecimal("10"), BigDecimal("10")),
                    platesPerSideLabel = "10 + 10 = 20 кг",
                ),
                captureReady = true,
                onStartRecording = { visualState = ProgramExecutionVisualState.LEGACY_REJECTED },
                onOpenSensors = { visualState = ProgramExecutionVisualState.LEGACY_STEP },
                modifier = modifier,
            )
        // Retry returns to the step sample.
        ProgramExecutionVisualState.LEGACY_REJECTED ->
            LegacyCalibrationRejectedScreen(
                ordinal = 3,
                rejectionReason = "Сервер не смог принять этот подход. Проверьте запись и повторите ступень.",
                onRetry = { visualState = ProgramExecutionVisualState.LEGACY_STEP },
                modifier = modifier,
            )
        // COMPLETED shows 1RM values; COMPLETED_EMPTY passes nulls for all three.
        ProgramExecutionVisualState.LEGACY_COMPLETED,
        ProgramExecutionVisualState.LEGACY_COMPLETED_EMPTY,
        -> {
            val completed = visualState == ProgramExecutionVisualState.LEGACY_COMPLETED
            LegacyCalibrationCompletedScreen(
                calculated1RmKg = if (completed) BigDecimal("100") else null,
                lower1RmKg = if (completed) BigDecimal("95") else null,
                upper1RmKg = if (completed) BigDecimal("105") else null,
                totalSteps = 6,
                isStarting = false,
                onContinueToTraining = onClose,
                modifier = modifier,
            )
        }
    }
}

/**
 * Builds six fixed steps, each labelled 50 + index × 5 percent, from 50% at index 0 to 75% at
 * index 5. Example: currentOrdinal 3 marks steps 1 and 2 accepted, step 3 current and steps 4 to 6
 * future. An ordinal of 7 marks all six accepted.
 */
private fun legacyVisualSteps(currentOrdinal: Int): List<LegacyCalibrationProgressStepUi> = listOf("40", "50", "60", "70", "80", "90").mapIndexed { index, weight ->
    val ordinal = index + 1
    LegacyCalibrationProgressStepUi(
        ordinal,
        weight,
        "${50 + index * 5}%",
        when {
            ordinal < currentOrdinal -> LegacyCalibrationStepAppearance.ACCEPTED
            ordinal == currentOrdinal -> LegacyCalibrationStepAppearance.CURRENT
            else -> LegacyCalibrationStepAppearance.FUTURE
        },
    )
}

private fun assessmentDetail(value: SoloVbtSetAssessmentRead): String {
    val decision = assessmentSummaryLabel(value.decision)
    val nextWeight = value.nextLoadKg?.displayKg() ?: "—"
    val rest = "${value.restSeconds / 60}:${(value.restSeconds % 60).toString().padStart(2, '0')}"
    return "Решение сервера: $decision · следующий вес $nextWeight кг · отдых $rest"
}

/**
 * Maps the server decision string to a title and detail. Loss and cap are formatted with one
 * decimal and HALF_UP, so 23.456 becomes 23,5. Unknown decisions get a generic title. The stop and
 * continue flags follow the decision, and the loss is passed raw as a Double.
 */
private fun SoloVbtSetAssessmentRead.toAssessmentUi(
    total: Int,
    currentWeight: String,
): ProgramAssessmentUi {
    val loss = velocityLossPct?.displayNumber(1)
    val cap = velocityLossCapPct.displayNumber(1)
    val (title, detail) = when (decision) {
        "CONTINUE" -> "Продолжаем" to (
            nextLoadKg?.let { "Скорость в пределах нормы. Следующий подход — тот же вес ${it.displayKg()} кг." }
                ?: "Скорость в пределах нормы. Продолжаем по плану."
            )
        "STOP_CURRENT_SET" -> "Тренировка завершена" to (
            loss?.let { "Сервер остановил подход: потеря скорости $it%." }
                ?: "Сервер остановил подход по правилу скорости."
            )
        "ADJUST_NEXT_SET" -> "Снизим вес" to (
            loss?.let { "Скорость упала на $it% при границе $cap%." }
                ?: "Скорость упала быстрее границы цели."
            )
        else -> "Решение сервера" to "Сервер обработал подход."
    }
    return ProgramAssessmentUi(
        ordinal,
        total,
        currentWeight,
        title,
        detail,
        decision == "STOP_CURRENT_SET",
        null,
        null,
        velocityLossPct?.toDouble(),
        nextLoadKg?.displayKg(),
        restSeconds,
        decision == "CONTINUE",
    )
}

/**
 * True only when the sensors controller is Open for exactly the given scope and some peripheral
 * assigned to that side is connected. Any other state, a different scope, or a null scope against
 * an Open scope gives false.
 */
private fun SensorsControllerState.programConnected(scope: SensorsScope?, side: BoundSide): Boolean =
    (this as? SensorsControllerState.Open)
        ?.takeIf { it.scope == scope }
        ?.peripherals
        ?.any { it.assignedSide == side && it.isConnected } == true

/**
 * Without an activity nothing is done. The dispose callback clears the keep-screen-on flag
 * whenever enabled or the activity changes and when the composable leaves, so switching enabled to
 * false removes the flag.
 */
@Composable
private fun ProgramKeepScreenAwake(enabled: Boolean) {
    val activity = LocalActivity.current ?: return
    DisposableEffect(activity, enabled) {
        if (enabled) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}

/**
 * Unknown goal codes fall back to a generic program title.
 */
private fun String.goalTitle(): String = when (this) {
    "STRENGTH" -> "Сила"; "HYPERTROPHY" -> "Гипертрофия"; "STRENGTH_ENDURANCE" -> "Силовая выносливость"; else -> "Программа"
}

/**
 * Uses no fixed scale, so trailing zeros drop: 80.00 shows as 80 and 77.50 as 77,5.
 */
private fun java.math.BigDecimal.displayKg(): String = displayNumber()

/**
 * Always rounds to one decimal with HALF_EVEN before dropping trailing zeros; toPlainString keeps
 * 70 from appearing in exponent form.
 */
private fun java.math.BigDecimal.soloKgText(): String =
    setScale(1, java.math.RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString().replace('.', ',')

// Formats with a decimal comma; without a scale, trailing zeros are dropped.
private fun java.math.BigDecimal.displayNumber(scale: Int? = null): String =
    (scale?.let { setScale(it, java.math.RoundingMode.HALF_UP) } ?: stripTrailingZeros())
        .toPlainString()
        .replace('.', ',')

// Closes the innermost open layer first; leaves the route only when nothing is busy.
private fun handleBackPress(
    completionStore: ProgramCompletionStore,
    scope: ProgramScope,
    completionBusy: Boolean,
    executionBusy: Boolean,
    navigateBack: () -> Unit,
    weightHolder: ProgramRoutePresentationHolder,
    childActionHolder: ProgramRoutePresentationHolder,
    completion: State<ProgramCompletionState>,
    completionHolder: ProgramRoutePresentationHolder,
) {
    // Only one layer is handled per press, in this order: weight editor, message, finish
    // confirmation, then leaving. Because the host's BackHandler is always enabled, a press while
    // busy with no layer open is consumed and does nothing.
    when {
        weightHolder.weightTarget != null -> weightHolder.weightTarget = null
        childActionHolder.unavailableChildAction != null -> childActionHolder.unavailableChildAction = null
        // Confirming is read from the live State holder. The finish request is cancelled in the
        // store before completion is hidden, as the completion screen's own cancel does.
        completion.value is ProgramCompletionState.Confirming -> {
            completionStore.cancelFinish(scope)
            completionHolder.showCompletion = false
        }

        !completionBusy && !executionBusy -> navigateBack()
    }
}

/**
 * Completion is hidden before navigating, so the host does not redraw completion if it is still
 * composed.
 */
private fun dismissCompletion(onBack: () -> Unit, completionHolder: ProgramRoutePresentationHolder) {
    completionHolder.showCompletion = false
    onBack()
}

/**
 * Order matters. The new execution goes to the program and execution stores, then completion is
 * invalidated and reconfigured so it does not keep a plan with the old weight. Weight data is
 * invalidated and both layers close. If the program store rejects the update, a full reload is
 * launched instead.
 */
private fun onWeightResult(
    programStore: ProgramStore,
    programScope: ProgramScope,
    executionStore: ProgramExecutionStore?,
    completionStore: ProgramCompletionStore,
    weightStore: ProgramWeightStore,
    scope: CoroutineScope,
    completionHolder: ProgramRoutePresentationHolder,
    weightHolder: ProgramRoutePresentationHolder,
    updated: SoloVbtSessionExecutionRead,
) {
    val accepted = programStore.acceptUpdatedExecution(programScope, updated)
    executionStore?.refreshCurrent(updated)
    completionStore.invalidate()
    completionStore.configure(programScope)
    weightStore.invalidate()
    completionHolder.showCompletion = false
    weightHolder.weightTarget = null
    if (!accepted) scope.launch { programStore.load(programScope) }
}

/**
 * Unconfigured has no scope; every other completion case carries one.
 */
private fun ProgramCompletionState.scopeOrNull(): ProgramScope? = when (this) {
    ProgramCompletionState.Unconfigured -> null
    is ProgramCompletionState.Loading -> scope
    is ProgramCompletionState.Ready -> scope
    is ProgramCompletionState.Confirming -> scope
    is ProgramCompletionState.Finished -> scope
    is ProgramCompletionState.Failed -> scope
}

/**
 * Same rule as the plan screens: ACTIVE and at least one work prescription without a matching
 * assessment. An empty prescription list gives false.
 */
private fun SoloVbtSessionExecutionRead.isActiveAndUnfinished(): Boolean {
    return state == "ACTIVE" && workPrescriptions.any { prescription ->
        assessments.none { item -> item.prescriptionId == prescription.prescriptionId }
    }
}

/**
 * Returns the scope carried by each of the three event cases.
 */
internal fun ProgramCompletionEvent.scopeOrNull(): ProgramScope = when (this) {
    is ProgramCompletionEvent.Finished -> scope
    is ProgramCompletionEvent.Advanced -> scope
    is ProgramCompletionEvent.Reopened -> scope
}

/**
 * FULL maps to Full and any other completion string to Partial. Tonnage is truncated by toInt, so
 * 1234.9 kg shows as 1234. totalSets counts the sets listed in the summary, and the exercise title
 * is fixed.
 */
private fun completionSummaryUi(summary: SoloVbtSessionSummaryRead): ProgramSessionSummaryUi =
    ProgramSessionSummaryUi(
        completion = if (summary.completion == "FULL") ProgramSummaryCompletion.Full else ProgramSummaryCompletion.Partial,
        exerciseTitle = "Жим лёжа",
        sessionOrdinal = summary.programSessionOrdinal,
        totalSessions = summary.programSessionTotal,
        completedSets = summary.completedSets,
        totalSets = summary.sets.size,
        totalTonnageKg = summary.tonnageKg.toInt(),
        sets = summary.sets.map { set ->
            ProgramSummarySetUi(
                ordinal = set.ordinal,
                weightKg = set.actualLoadKg.displayKg(),
                reps = set.acceptedRepCount,
                decisionText = assessmentSummaryLabel(set.assessmentDecision),
            )
        },
    )

/**
 * Unknown or missing decision codes show a generic no-decision label.
 */
private fun assessmentSummaryLabel(decision: String): String = when (decision) {
    "CONTINUE" -> "Продолжаем"
    "ADJUST_NEXT_SET" -> "Снижаем"
    "STOP_CURRENT_SET" -> "Стоп"
    "MANUAL_CHOICE_REQUIRED" -> "Ручной выбор"
    else -> "Нет решения"
}

/**
 * By default reopening is allowed and there is no status message or retry. The failed-with-summary
 * case overrides these.
 */
@Composable
private fun CompletionSummaryContent(
    summary: SoloVbtSessionSummaryRead,
    isBusy: Boolean,
    onDone: () -> Unit,
    onAnotherSet: () -> Unit,
    onReopen: () -> Unit,
    canReopen: Boolean = true,
    statusMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier,
) {
    ProgramSessionSummaryScreen(
        completionSummaryUi(summary),
        isBusy,
        onDone,
        onAnotherSet,
        onReopen,
        canReopen,
        statusMessage,
        onRetry,
        modifier,
    )
}

/**
 * Gates the real capture flow. It acquires a capture feature, then checks for a pending or
 * finalized saved set, then checks the plate layout, and only then renders by execution state.
 * Each gate returns early with its own screen.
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
    onOpenFreeSet: (SoloVbtSessionExecutionRead) -> Unit,
    onOpenWarmup: (SoloVbtSessionExecutionRead, SoloVbtWorkPrescriptionRead) -> Unit,
    onMutationBusyChanged: (Boolean) -> Unit,
    mutationBusy: Boolean,
    onSafeClose: () -> Unit,
    onFinished: (SoloVbtSessionExecutionRead, Boolean) -> Unit,
    modifier: Modifier,
) {
    // Sensors are only used when they belong to the same account, athlete and session generation.
    val programSensorsScope = sensorsScope?.takeIf {
        // Sensors are dropped unless account, athlete and session generation all match. With a
        // mismatch, acquisition is skipped and the feature stays null.
        it.accountId == scope.accountId &&
            it.athleteId == scope.athleteId &&
            it.sessionGeneration == scope.generation
    }
    // All three are keyed on the matched sensors scope, so a different scope restarts acquisition
    // from scratch.
    var feature by remember(programSensorsScope) { mutableStateOf<RealCaptureFeature?>(null) }
    var acquired by remember(programSensorsScope) { mutableStateOf(false) }
    var acquireAttempt by remember(programSensorsScope) { mutableIntStateOf(0) }
    // 0 = still checking a saved set, 1 = ready, 2 = saved set needs attention.
    var recoveryStatus by remember(programSensorsScope, execution.trainingSessionId, execution.revision) {
        mutableIntStateOf(0)
    }
    // Relaunches for a new scope or each retry. Any exception thrown while acquiring leaves
    // feature null. acquired becomes true after the first attempt finishes.
    LaunchedEffect(programSensorsScope, acquireAttempt) {
        feature = try {
            programSensorsScope?.let { acquire(it) }
        } catch (e: Throwable) {
            null
        }
        acquired = true
    }
    // Shows the execution in the store whenever the session or its revision changes.
    LaunchedEffect(execution.trainingSessionId, execution.revision) {
        store.show(execution)
    }
    val acquiredFeature = feature
    // The same screen covers acquisition still running and acquisition that finished with no
    // feature; Retry bumps the attempt counter and relaunches acquisition.
    if (!acquired || acquiredFeature == null) {
        ProgramMessageScreen(
            title = "Подготовка записи",
            detail = "Проверяем доступ к датчикам.",
            actionTitle = "Повторить",
            onAction = { acquireAttempt += 1 },
            modifier = modifier,
        )
        return
    }
    // These flows are collected only after a feature exists; each recomposes the content when it
    // emits.
    val captureState by acquiredFeature.state.collectAsState()
    val liveFeedback by acquiredFeature.liveFeedback.collectAsState()
    val readiness by acquiredFeature.readiness.collectAsState()
    val nativeCurrent by acquiredFeature.isCurrent.collectAsState()
    val sensorStates by acquiredFeature.sensorConnectionState.collectAsState()
    val currentScope = rememberCoroutineScope()
    // Re-runs for a new feature, session or revision. A pending set is recovered through the store
    // (1 on success, 2 otherwise). With nothing pending, status is 1 when there is no finalized
    // set, the store refreshes, or the state is not Ready, and 2 otherwise. Any exception, such as
    // a session id that UUID.fromString rejects, gives 2.
    LaunchedEffect(acquiredFeature, execution.trainingSessionId, execution.revision) {
        recoveryStatus = try {
            val pending = acquiredFeature.pendingProgram(UUID.fromString(execution.trainingSessionId))
            if (pending != null) {
                if (store.recoverPending(pending, execution)) 1 else 2
            } else {
                val finalized = acquiredFeature.finalizedProgram(UUID.fromString(execution.trainingSessionId))
                if (finalized == null || store.refreshCurrent(execution) || state !is ProgramExecutionState.Ready) 1 else 2
            }
        } catch (e: Throwable) {
            2
        }
    }
    // Keeps the screen on only while this feature is current and actually recording.
    ProgramKeepScreenAwake(nativeCurrent && captureState is CaptureSessionState.Recording)
    LaunchedEffect(captureState) {
        // Only a delivered capture whose outcome is an assessment is processed; other capture
        // states end the effect at once.
        val delivered = captureState as? CaptureSessionState.Delivered ?: return@LaunchedEffect
        val assessment = delivered.outcome as? CaptureAdvanceOutcome.Assessment ?: return@LaunchedEffect
        val snapshot = acquiredFeature.finalizedProgram(
            delivered.context.contextId,
            delivered.context.prescriptionId,
        )
        // The finalized snapshot must match the delivered capture on capture id, set id, purpose,
        // owner identity and ordinal. A mismatch on any of them skips acceptance.
        if (
            snapshot != null &&
            snapshot.context.clientCaptureId == delivered.context.clientCaptureId &&
            snapshot.context.clientSetId == delivered.context.clientSetId &&
            snapshot.context.purpose == delivered.context.purpose &&
            snapshot.context.owner.sameIdentity(delivered.context.owner) &&
            snapshot.context.ordinal == delivered.context.ordinal
        ) {
            val acceptedSetId = snapshot.acceptedSetId
            // Delivery is accepted only once the finalized snapshot records an accepted set id.
            if (acceptedSetId != null) {
                store.acceptDelivery(delivered.context, assessment, acceptedSetId)
            }
        }
    }
    // While the recovery check is running, only closing is offered, so no new set can start.
    if (recoveryStatus == 0) {
        ProgramMessageScreen(
            title = "Проверяем сохранённый подход",
            detail = "Новый подход пока недоступен.",
            actionTitle = "Закрыть",
            onAction = onSafeClose,
            modifier = modifier,
        )
        return
    }
    // Recovery that failed or threw ends here; this content does not retry it.
    if (recoveryStatus == 2) {
        ProgramMessageScreen(
            title = "Требуется внимание",
            detail = "Не удалось безопасно восстановить сохранённый подход.",
            actionTitle = "Закрыть",
            onAction = onSafeClose,
            modifier = modifier,
        )
        return
    }
    // Non-null only in the Ready state, so layout work runs only for a ready prescription.
    val readyPrescription = (state as? ProgramExecutionState.Ready)?.prescription
    // The layout is forgotten when the prescription, its assigned load or the equipment profile
    // revision changes.
    var layout by remember(
        readyPrescription?.prescriptionId,
        readyPrescription?.assignedLoadKg,
        equipmentProfileRevision,
    ) {
        mutableStateOf<EquipmentResolveRead?>(null)
    }
    // Clears the old layout first so a stale result cannot show for a new load. Cancellation is
    // rethrown so the effect stops cleanly, while any other failure leaves the layout null and the
    // normal screens show.
    LaunchedEffect(readyPrescription?.prescriptionId, readyPrescription?.assignedLoadKg, equipmentProfileRevision) {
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
    // readyPrescription is non-null only in the Ready state, so the cast on the next line holds.
    if (impossibleLayout != null && readyPrescription != null) {
        val ready = state as ProgramExecutionState.Ready
        // Without a nearest lower layout the text is null, and applyNearestLowerLoad does nothing
        // when tapped.
        ProgramImpossibleLayoutScreen(
            requestedKg = readyPrescription.assignedLoadKg.soloKgText(),
            nearestLowerKg = impossibleLayout.nearestLower?.totalLoadKg?.soloKgText(),
            onSetNearest = { applyNearestLowerLoad(impossibleLayout, onApplyNearestLoad, ready, readyPrescription) },
            onEditPlates = onEditPlates,
            modifier = modifier,
        )
        return
    }
    when (state) {
        // Starting offers a wait label with an empty action; the user cannot act until the state
        // moves on.
        ProgramExecutionState.Unconfigured -> ProgramLoadingScreen(modifier)
        is ProgramExecutionState.Starting -> ProgramMessageScreen(
            title = "Подготавливаем запись",
            detail = "Проверяем подключение датчиков.",
            actionTitle = "Подождите",
            onAction = {},
            modifier = modifier,
        )
        is ProgramExecutionState.Ready -> ProgramNextSetPlanScreen(
            state.prescription.assignedLoadKg.displayKg(),
            state.execution.assessments.map {
                ProgramPreviousSetUi(
                    ordinal = it.ordinal,
                    velocity = it.firstEligibleMcvMps?.displayNumber(2),
                    velocityLoss = it.velocityLossPct?.displayNumber(1),
                )
            },
            nativeCurrent && readiness?.hasRequiredStreams == true,
            false,
            { editReadySetWeight(onAdjustWeight, state) },
            { launchStoreCaptureTask(currentScope, store, acquiredFeature, ::startExecution) },
            { closeReady(onFinished, state) },
            { action ->
                handleReadyAction(
                    onOpenSensors,
                    onAdjustWeight,
                    state,
                    onOpenWarmup,
                    onOpenFreeSet,
                    currentScope,
                    store,
                    acquiredFeature,
                    ProgramExecutionStore::startExecution,
                    action,
                )
            },
            modifier = modifier,
        )
        is ProgramExecutionState.Recording -> {
            // An interrupted recording replaces the dashboard. Its side label is L, R, or L/R for
            // any other side value.
            val captureRecording = captureState as? CaptureSessionState.Recording
            if (captureRecording?.interrupted == true) {
                RecordingConnectionLostScreen(
                    sideLabel = when (captureRecording.interruptedSide) {
                        SensorSide.LEFT -> "L"
                        SensorSide.RIGHT -> "R"
                        else -> "L/R"
                    },
                    onContinueRecording = { launchCaptureTask(currentScope, acquiredFeature, ::acknowledgeInterruption) },
                    onSaveRecordingAsIs = {
                        launchStoreCaptureTask(currentScope, store, acquiredFeature, ProgramExecutionStore::stopExecution)
                    },
                    modifier = modifier,
                )
                return
            }
            val liveFeedbackState = liveFeedback
            // Live feedback gets the target range only when targetRepsMin is between 1 and
            // targetRepsMax. For example, 3..5 passes, while 0..5 or 6..5 passes null.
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
            // Velocity stop takes priority over everything. Otherwise, with a target of 3..5, 2
            // reps is in progress, 3 to 5 is reached, and 6 is exceeded.
            val targetPalette = when {
                velocityStop -> LiveRecordingPalette.TARGET_EXCEEDED
                provisionalReps > state.prescription.targetRepsMax -> LiveRecordingPalette.TARGET_EXCEEDED
                provisionalReps >= state.prescription.targetRepsMin -> LiveRecordingPalette.TARGET_REACHED
                else -> LiveRecordingPalette.IN_PROGRESS
            }
            // Per-side connection uses the matched sensors scope, so sensors from another scope
            // show as disconnected.
            val dashboardUi = LiveRecordingDashboardUi(
                provisionalReps,
                liveFeedbackState.lastAcceptedRep?.velocityMps,
                liveFeedbackState.acceptedReps.map { it.velocityMps },
                liveFeedbackState.velocityLossPercent,
                targetPalette,
                targetRange,
                sensorStates.programConnected(programSensorsScope, BoundSide.LEFT),
                sensorStates.programConnected(programSensorsScope, BoundSide.RIGHT),
                false,
                if (velocityStop) {
                    "Скорость упала. Верните штангу на стойки"
                } else {
                    "Поднимайте с максимальной скоростью"
                },
            )
            // Stop and cancel run through the store with this feature in the composition scope.
            LiveRecordingDashboard(
                dashboardUi,
                { launchStoreCaptureTask(currentScope, store, acquiredFeature, ::stopExecution) },
                { launchStoreCaptureTask(currentScope, store, acquiredFeature, ::cancelExecution) },
            )
        }
        is ProgramExecutionState.Delivering -> when (captureState) {
            is CaptureSessionState.PersistenceFailed -> ProgramPendingScreen(
                message = "Не удалось сохранить запись.",
                onRetry = { launchStateCaptureTask(currentScope, acquiredFeature, state, ::retryPendingProgram) },
                modifier = modifier,
            )
            is CaptureSessionState.DeliveryFailed -> ProgramPendingScreen(
                message = "Не удалось доставить запись.",
                onRetry = { launchStateCaptureTask(currentScope, acquiredFeature, state, ::retryPendingProgram) },
                modifier = modifier,
            )
            is CaptureSessionState.StopFailed -> ProgramPendingScreen(
                message = "Не удалось остановить запись.",
                onRetry = { launchCaptureTask(currentScope, acquiredFeature, ::recoverStoppedFailure) },
                modifier = modifier,
            )
            else -> ProgramPendingScreen(
                message = "Отправляем запись и ждём оценку сервера.",
                modifier = modifier,
            )
        }
        is ProgramExecutionState.Assessment -> ProgramAssessmentScreen(
            model = state.assessment.toAssessmentUi(
                total = state.execution.workPrescriptions.size,
                currentWeight = state.prescription.assignedLoadKg.displayKg(),
            ),
            onContinue = store::continueToRest,
            onRepeat = {
                launchMutation(state, currentScope, onMutationBusyChanged) { repeatLatest(store) }
            },
            onFinish = { closeAssessment(mutationBusy, onFinished, state) },
            busy = mutationBusy,
            modifier = modifier,
        )
        is ProgramExecutionState.Manual -> ProgramManualScreen(
            model = ProgramManualUi(
                ordinal = state.assessment.ordinal,
                total = state.execution.workPrescriptions.size,
                currentWeightKg = state.prescription.assignedLoadKg.displayKg(),
                reasonText = "Серверу нужен ваш выбор веса.",
                incrementKg = state.execution.plateIncrementKgSnapshot.toDouble(),
                completedSetsNote = "Подход ${state.assessment.ordinal} выполнен",
            ),
            onKeepCurrent = {
                launchMutation(state, currentScope, onMutationBusyChanged) { keepCurrentProgram(store) }
            },
            onUseLoad = { load ->
                launchMutation(state, currentScope, onMutationBusyChanged) { useNextLoad(store, load) }
            },
            onRepeat = {
                launchMutation(state, currentScope, onMutationBusyChanged) { repeatLatestAgain(store) }
            },
            onFinish = {
                launchMutation(state, currentScope, onMutationBusyChanged) { finishSession(store) }
            },
            busy = mutationBusy,
            modifier = modifier,
        )
        is ProgramExecutionState.Rest -> {
            // nextIndex is zero-based, so nextIndex 1 shows as set 2 of the total. Finishing is
            // ignored while a mutation is running.
            ProgramRestScreen(
                model = ProgramRestUi(
                    endsAtMillis = state.endsAtMillis,
                    restSeconds = state.restSeconds,
                    nextOrdinal = state.nextIndex + 1,
                    total = state.execution.workPrescriptions.size,
                    nextWeightKg = state.nextLoadKg,
                ),
                onStartNext = {
                    launchMutation(state, currentScope, onMutationBusyChanged) { nextStep(store) }
                },
                onRepeat = {
                    launchMutation(state, currentScope, onMutationBusyChanged) { repeatLatestExecution(store) }
                },
                onFinish = { closeRest(mutationBusy, onFinished, state) },
                busy = mutationBusy,
                modifier = modifier,
            )
        }
        is ProgramExecutionState.Stale -> ProgramStaleScreen(
            oldLoad = state.oldLoadKg,
            newLoad = state.refreshed.assignedLoadKg.displayKg(),
            onAcceptNew = store::acceptRefreshed,
            onKeepOld = {
                launchMutation(state, currentScope, onMutationBusyChanged) { keepOldExecutionLoad(store) }
            },
            busy = mutationBusy,
            modifier = modifier,
        )
        is ProgramExecutionState.Attention -> ProgramMessageScreen(
            title = "Требуется внимание",
            detail = "Сохранённый подход нельзя продолжить автоматически.",
            actionTitle = "Закрыть",
            onAction = onSafeClose,
            modifier = modifier,
        )
        is ProgramExecutionState.Failed -> ProgramMessageScreen(
            title = "Не удалось продолжить",
            detail = state.message,
            actionTitle = "Вернуться",
            onAction = store::restore,
            modifier = modifier,
        )
        is ProgramExecutionState.Finished -> {
            // Reports the finished execution once per session and serverFinished pair, while a
            // loading screen holds the place.
            LaunchedEffect(state.execution.trainingSessionId, state.serverFinished) {
                onFinished(state.execution, state.serverFinished)
            }
            ProgramLoadingScreen(modifier)
        }
    }
}

private fun readCaptureFeature(state: MutableState<RealCaptureFeature>): RealCaptureFeature = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCount(state: MutableIntState): Int = state.intValue

// Mutations are ignored while a capture is starting, recording or being delivered.
private fun launchMutation(
    state: ProgramExecutionState,
    scope: CoroutineScope,
    onMutationBusyChanged: (Boolean) -> Unit,
    block: suspend () -> Unit,
) {
    // The busy flag is raised before the block runs and lowered in finally, so it clears even if
    // the block throws or the coroutine is cancelled.
    if (state is ProgramExecutionState.Starting ||
        state is ProgramExecutionState.Recording ||
        state is ProgramExecutionState.Delivering
    ) return
    scope.launch {
        onMutationBusyChanged(true)
        try {
            block()
        } finally {
            onMutationBusyChanged(false)
        }
    }
}

private fun readEquipmentResolve(state: MutableState<EquipmentResolveRead>): EquipmentResolveRead = state.value

// Applies the nearest constructible load below the prescribed one, if there is one.
private fun applyNearestLowerLoad(
    read: EquipmentResolveRead,
    onApplyLoad: (execution: SoloVbtSessionExecutionRead, prescriptionId: String, totalLoadKg: BigDecimal) -> Unit,
    ready: ProgramExecutionState.Ready,
    prescription: SoloVbtWorkPrescriptionRead,
) {
    // Does nothing when no lower constructible load exists.
    val nearestLower = read.nearestLower
    if (nearestLower != null) {
        onApplyLoad(ready.execution, prescription.prescriptionId, nearestLower.totalLoadKg)
    }
}

private fun editReadySetWeight(
    onEditWeight: (execution: SoloVbtSessionExecutionRead, prescriptionId: String) -> Unit,
    state: ProgramExecutionState,
) {
    // Only called from the Ready branch; any other state makes the cast throw ClassCastException.
    val ready = state as ProgramExecutionState.Ready
    onEditWeight(ready.execution, ready.prescription.prescriptionId)
}

private fun launchStoreCaptureTask(
    scope: CoroutineScope,
    store: ProgramExecutionStore,
    feature: RealCaptureFeature,
    task: suspend (ProgramExecutionStore, RealCaptureFeature) -> Unit,
) {
    // Fire-and-forget: the task runs in the given scope and the caller is not told when it ends.
    scope.launch { task(store, feature) }
}

private fun closeReady(
    onClose: (execution: SoloVbtSessionExecutionRead, completed: Boolean) -> Unit,
    state: ProgramExecutionState,
) {
    // Closing from the ready plan always reports false as the second argument.
    onClose((state as ProgramExecutionState.Ready).execution, false)
}

// Dispatches an item picked from the ready-state action menu by its label.
private fun handleReadyAction(
    onOpenSensors: () -> Unit,
    onEditWeight: (execution: SoloVbtSessionExecutionRead, prescriptionId: String) -> Unit,
    state: ProgramExecutionState,
    onOpenWarmup: (execution: SoloVbtSessionExecutionRead, prescription: SoloVbtWorkPrescriptionRead) -> Unit,
    onAddSet: (execution: SoloVbtSessionExecutionRead) -> Unit,
    scope: CoroutineScope,
    store: ProgramExecutionStore,
    feature: RealCaptureFeature,
    startRecording: suspend (ProgramExecutionStore, RealCaptureFeature) -> Unit,
    action: String,
) {
    // Labels are matched exactly and unknown labels are ignored. The set, weight and warm-up
    // entries cast to Ready, so they assume this is called only from the Ready branch.
    when (action) {
        "Дополнительный подход" -> {
            onAddSet((state as ProgramExecutionState.Ready).execution)
        }
        "Изменить вес подхода" -> {
            val ready = state as ProgramExecutionState.Ready
            onEditWeight(ready.execution, ready.prescription.prescriptionId)
        }
        "Начать запись" -> {
            scope.launch { startRecording(store, feature) }
        }
        "Датчики" -> {
            onOpenSensors()
        }
        "Разминка" -> {
            val ready = state as ProgramExecutionState.Ready
            onOpenWarmup(ready.execution, ready.prescription)
        }
        else -> Unit
    }
}

private fun launchCaptureTask(
    scope: CoroutineScope,
    feature: RealCaptureFeature,
    task: suspend (RealCaptureFeature) -> Unit,
) {
    // Runs a feature-only task, such as acknowledging an interruption or recovering a failed stop,
    // in the given scope.
    scope.launch { task(feature) }
}

private fun launchStateCaptureTask(
    scope: CoroutineScope,
    feature: RealCaptureFeature,
    state: ProgramExecutionState,
    task: suspend (RealCaptureFeature, ProgramExecutionState) -> Unit,
) {
    // The state is captured when the handler is built, so the task sees the Delivering state as
    // rendered.
    scope.launch { task(feature, state) }
}

private fun closeAssessment(
    busy: Boolean,
    onClose: (execution: SoloVbtSessionExecutionRead, completed: Boolean) -> Unit,
    state: ProgramExecutionState,
) {
    // Ignored while a mutation is busy, so finishing cannot overlap a running repeat.
    if (!busy) {
        onClose((state as ProgramExecutionState.Assessment).execution, false)
    }
}

private fun closeRest(
    busy: Boolean,
    onClose: (execution: SoloVbtSessionExecutionRead, completed: Boolean) -> Unit,
    state: ProgramExecutionState,
) {
    // Same rule as closeAssessment: ignored while busy, and false is reported on close.
    if (!busy) {
        onClose((state as ProgramExecutionState.Rest).execution, false)
    }
}
