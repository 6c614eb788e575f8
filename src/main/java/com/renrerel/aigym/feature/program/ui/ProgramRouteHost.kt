package com.renrerel.aigym.feature.program.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.design.HidesPrimaryTabBar
import com.renrerel.aigym.feature.freeset.EquipmentResolveRead
import com.renrerel.aigym.feature.program.ControlStatus
import com.renrerel.aigym.feature.program.ProgramAcknowledgement
import com.renrerel.aigym.feature.program.ProgramCompletionEvent
import com.renrerel.aigym.feature.program.ProgramCompletionRetained
import com.renrerel.aigym.feature.program.ProgramCompletionState
import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramExecutionState
import com.renrerel.aigym.feature.program.ProgramExecutionStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramState
import com.renrerel.aigym.feature.program.ProgramStore
import com.renrerel.aigym.feature.program.ProgramWeightStore
import com.renrerel.aigym.feature.program.ProgramWeightTarget
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import com.renrerel.aigym.feature.program.SoloVbtWorkPrescriptionRead
import com.renrerel.aigym.feature.sensors.SensorsScope
import java.math.BigDecimal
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
        HidesPrimaryTabBar()
        ProgramExecutionVisualScreen(
            state = visualState,
            onClose = onClose,
            onEditPlates = onEditPlates,
            modifier = modifier,
        )
        return
    }
    val stateValue by store.state.collectAsState()
    // The fallback flow is remembered so that, without an execution store, collection keeps a
    // single flow that stays Unconfigured.
    val executionStateValue by (executionStore?.state
        ?: remember { MutableStateFlow(ProgramExecutionState.Unconfigured) }).collectAsState()
    val completionStateValue by completionStore.state.collectAsState()
    var pendingMessage by presentation::pendingMessage
    var completionPreparing by presentation::completionPreparing
    var weightTarget by presentation::weightTarget
    val coroutine = rememberCoroutineScope()
    // The acknowledgement collector lives as long as store and scope, so it reads the latest
    // callback through this state instead of restarting the collection when the callback changes.
    val currentAcknowledged by rememberUpdatedState(onAcknowledged)
    // Keyed on scope, so switching scope resets both flags.
    var resolvingStart by remember(scope) { mutableStateOf(false) }
    var builderLoading by remember(scope) { mutableStateOf(false) }
    LaunchedEffect(store, executionStore, completionStore, scope) {
        // Configuration and the first load run only when the presentation holder grants initial
        // hydration for this scope and these stores; otherwise the stores keep their current state
        // and nothing is reloaded.
        if (!presentation.consumeInitialHydration(scope, store, executionStore, completionStore)) return@LaunchedEffect
        store.configure(scope)
        executionStore?.configure(scope)
        completionStore.configure(scope)
        store.load(scope)
    }
    LaunchedEffect(store, scope) {
        store.acknowledgements.collect { acknowledgement ->
            if (acknowledgement.scope == scope) currentAcknowledged(acknowledgement)
        }
    }
    LaunchedEffect(completionStore, store, scope) {
        completionStore.events.collect { event ->
            if (scopeOrNull(event) == scope) {
                onCompletionAcknowledged(event)
                // Reloading after a completion event for this scope refreshes the program
                // snapshot.
                store.load(scope)
            }
        }
    }
    // States that belong to another scope are treated as not configured.
    val scopedState: ProgramState = when (val value = stateValue) {
        is ProgramState.Loading -> if (value.scope == scope) value else ProgramState.Unconfigured
        is ProgramState.Failed -> if (value.scope == scope) value else ProgramState.Unconfigured
        is ProgramState.Ready -> if (value.scope == scope) value else ProgramState.Unconfigured
        ProgramState.Unconfigured -> ProgramState.Unconfigured
    }
    // Null when the completion state belongs to another scope.
    val completionState =
        completionStateValue.takeIf { scopeOrNull(it) == scope }
    val controlBusy = stateValue is ProgramState.Loading ||
        (stateValue as? ProgramState.Ready)?.let { it.control != ControlStatus.Idle } == true
    val executionBusy = resolvingStart ||
        executionStateValue is ProgramExecutionState.Starting ||
        executionStateValue is ProgramExecutionState.Recording ||
        executionStateValue is ProgramExecutionState.Delivering
    // Resolved means completion has a result to show: Ready, Finished, or Loading or Failed that
    // still retain a finished result.
    val completionResolved =
        completionState is ProgramCompletionState.Ready ||
            completionState is ProgramCompletionState.Finished ||
            when (completionState) {
                is ProgramCompletionState.Loading -> completionState.retained is ProgramCompletionRetained.Finished
                is ProgramCompletionState.Failed -> completionState.retained is ProgramCompletionRetained.Finished
                else -> false
            }
    val execution = (scopedState as? ProgramState.Ready)?.snapshot?.execution
    val executionVisible = execution != null
    if (executionVisible || weightTarget != null || completionPreparing) {
        HidesPrimaryTabBar()
    }
    val executionChrome =
        executionStateValue is ProgramExecutionState.Manual ||
            executionStateValue is ProgramExecutionState.Rest ||
            executionStateValue is ProgramExecutionState.Stale ||
            executionStateValue is ProgramExecutionState.Delivering ||
            executionStateValue is ProgramExecutionState.Attention
    // Chrome is shown for the weight editor and messages, for execution states that need it unless
    // completion is being prepared, until completion is resolved while preparing, and otherwise
    // whenever no execution is visible.
    ProgramCompletionChrome(
        weightTarget != null || pendingMessage != null ||
            (!completionPreparing && executionChrome) ||
            (if (completionPreparing) !completionResolved else !executionVisible),
    )
    // Back is always intercepted. While a control action, start resolution or recording is in
    // flight it is swallowed; otherwise it closes the topmost layer in the same order the screens
    // are picked, and only then closes the route.
    BackHandler(true) {
        when {
            controlBusy || executionBusy -> Unit
            pendingMessage != null -> pendingMessage = null
            weightTarget != null -> weightTarget = null
            completionPreparing -> {
                // Leaving completion preparation also cancels the pending finish in the store.
                completionStore.cancelFinish(scope)
                completionPreparing = false
            }
            else -> onClose()
        }
    }
    // Early returns set the screen priority: pending message, then the weight save in progress,
    // then the weight editor, then completion, and only then the program state.
    pendingMessage?.let { message ->
        ProgramMessageScreen(
            title = "Действие пока недоступно",
            message = message,
            action = "Вернуться к плану",
            onAction = { pendingMessage = null },
            modifier = modifier,
        )
        return
    }
    val onWeightSaved: (ProgramWeightTarget) -> Unit = { _ ->
        weightTarget = null
        coroutine.launch { store.load(scope) }
    }
    if (builderLoading) {
        ProgramLoadingScreen(modifier)
        return
    }
    weightTarget?.let { target ->
        ProgramWeightRouteContent(
            store = weightStore,
            scope = scope,
            target = target,
            onDismiss = { weightTarget = null },
            onFinish = onWeightSaved,
            modifier = modifier,
        )
        return
    }
    // Completion was requested but no state for this scope has arrived yet.
    if (completionPreparing && (completionState == null || completionState == ProgramCompletionState.Unconfigured)) {
        ProgramLoadingScreen(modifier)
        return
    }
    if (completionPreparing && completionState != null && completionState != ProgramCompletionState.Unconfigured) {
        CompletionContent(
            state = completionState,
            scope = scope,
            store = completionStore,
            onDismiss = {
                completionPreparing = false
                onClose()
            },
            onCancel = { onOpenFreeSet(null) },
            onOpenWeight = { preparingExecution, prescriptionId ->
                weightTarget = ProgramWeightTarget(preparingExecution.trainingSessionId, prescriptionId)
            },
            onFinish = {
                completionStore.cancelFinish(scope)
                completionPreparing = false
            },
            modifier = modifier,
        )
        return
    }
    when (scopedState) {
        ProgramState.Unconfigured, is ProgramState.Loading -> ProgramLoadingScreen(modifier)
        is ProgramState.Failed -> ProgramFailureScreen(scopedState, { coroutine.launch { store.load(scope) } }, modifier)
        is ProgramState.Ready -> {
            val readyExecution = scopedState.snapshot.execution
            // Demo scopes and snapshots without an execution use the ready screen; a real
            // execution requires a non-null execution store, and requireNotNull throws if it is
            // missing.
            if (scope.isDemo || readyExecution == null) {
                ProgramReadyScreen(
                    state = scopedState,
                    onClose = onClose,
                    onQuery = { text -> coroutine.launch { store.query(scope, text) } },
                    onStart = { coroutine.launch { store.start(scope) } },
                    onStop = { coroutine.launch { store.stop(scope) } },
                    onRecord = { finishedExecution ->
                        pendingMessage = null
                        completionPreparing = true
                        coroutine.launch { completionStore.prepare(scope, finishedExecution, false) }
                    },
                    onMessage = { pendingMessage = it },
                    onTarget = { target, prescriptionId ->
                        weightTarget = ProgramWeightTarget(target.trainingSessionId, prescriptionId)
                    },
                    modifier = modifier,
                )
            } else {
                // Binds the current scope so the content gets a one-argument resolver; a null
                // resolver stays null.
                val resolve: (suspend (BigDecimal) -> EquipmentResolveRead)? = if (resolveLayout == null) {
                    null
                } else {
                    { bodyWeight: BigDecimal -> resolveLayout(scope, bodyWeight) }
                }
                RealProgramExecutionContent(
                    resolve,
                    equipmentProfileRevision,
                    onEditPlates,
                    { currentExecution, prescriptionId, weight ->
                        val target = ProgramWeightTarget(currentExecution.trainingSessionId, prescriptionId)
                        // The flag is set before launching, so the loading screen shows at once.
                        // The finally block clears it even if the save throws, and onWeightSaved
                        // runs only after a successful save.
                        builderLoading = true
                        coroutine.launch {
                            try {
                                weightStore.save(scope, target, weight)
                                onWeightSaved(target)
                            } finally {
                                builderLoading = false
                            }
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
                    { pendingMessage = it },
                    { currentExecution ->
                        if (isActiveAndUnfinished(currentExecution)) {
                            // An extra free set is only offered for an active, unfinished
                            // execution; otherwise a message explains why.
                            onOpenFreeSet(currentExecution.trainingSessionId)
                        } else {
                            pendingMessage = "Дополнительный подход доступен только в незавершённой тренировке."
                        }
                    },
                    { currentExecution, prescription -> onOpenWarmup(currentExecution, prescription) },
                    { starting -> resolvingStart = starting },
                    resolvingStart,
                    onClose,
                    { finishedExecution, recovered ->
                        pendingMessage = null
                        // Clearing the message matters because the message screen is checked first
                        // and would otherwise hide the completion flow.
                        completionPreparing = true
                        coroutine.launch { completionStore.prepare(scope, finishedExecution, recovered) }
                    },
                    modifier,
                )
            }
        }
    }
}
