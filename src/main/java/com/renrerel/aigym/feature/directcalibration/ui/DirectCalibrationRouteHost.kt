/*
 * Turns the direct-calibration store's state into one screen for a single program scope. The route
 * host configures the store for that scope and then picks a loading, setup, run, completed or
 * failure screen. Setup and run work go to two private composables, which launch store calls on
 * the host's coroutine scope. Local state remembers the last setup inputs and whether a preview
 * request is pending, so a Loading state caused by that request keeps the setup form visible
 * instead of a spinner. During a run, an optional capture store can take over the screen whenever
 * it reports an attempt, and any captured run the store rejects leads to a reload of authoritative
 * data.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationCaptureStore
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationInputs
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationRead
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationState
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.program.ProgramFailure
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ui.ProgramCompletionChrome
import com.renrerel.aigym.feature.program.ui.ProgramLoadingScreen
import com.renrerel.aigym.feature.program.ui.ProgramMessageScreen
import com.renrerel.aigym.feature.sensors.SensorsScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * When hasActiveProgram is true, a Setup state, a Completed state, or a Failed state with nothing
 * retained calls onOpenProgram instead of drawing its own screen. States that belong to another
 * scope render as loading.
 */
@Composable
fun DirectCalibrationRouteHost(
    store: DirectCalibrationStore,
    captureStore: DirectCalibrationCaptureStore?,
    scope: ProgramScope,
    hasActiveProgram: Boolean,
    onOpenProgram: () -> Unit,
    sensorsScope: SensorsScope?,
    acquireRealCaptureFeature: suspend (SensorsScope) -> RealCaptureFeature?,
    onSensors: () -> Unit,
    onConfigureProgram: (DirectCalibrationRead) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by store.state.collectAsState()
    val launchCoroutineScope = rememberCoroutineScope()
    // Both values are keyed on scope, so switching scope resets them. previousInputs holds default
    // inputs until the first matching Setup state arrives.
    val previousInputs = remember(scope) { mutableStateOf(DirectCalibrationInputs()) }
    // Only the setup screen's preview action sets this flag. It is cleared when that request
    // returns or when a Setup state for this scope arrives, and it decides whether Loading shows
    // the form or a spinner.
    val requestInFlight = remember(scope) { mutableStateOf(false) }
    ProgramCompletionChrome(dark = true)
    // Configures the store for this scope before loading its active calibration. The effect runs
    // again whenever the store or scope object changes.
    LaunchedEffect(store, scope) {
        store.configure(scope)
        store.loadActive(scope)
    }
    // Each Setup state for this scope saves its inputs, so a later Loading can redraw the form
    // with the values the user last saw. It also ends any pending preview flag.
    LaunchedEffect(state) {
        val setup = state as? DirectCalibrationState.Setup
        if (setup != null && setup.scope == scope) {
            previousInputs.value = setup.inputs
            requestInFlight.value = false
        }
    }
    // belongsTo drops Unconfigured and states from another scope. A state left over from a
    // previous scope therefore shows the loading screen rather than another scope's data.
    when (val current = state.takeIf { it.belongsTo(scope) }) {
        null, DirectCalibrationState.Unconfigured -> ProgramLoadingScreen(modifier)
        is DirectCalibrationState.Loading -> if (requestInFlight.value) {
            DirectSetupContent(
                inputs = previousInputs.value,
                read = current.retained,
                isBusy = true,
                previewError = null,
                store = store,
                scope = scope,
                launchCoroutineScope = launchCoroutineScope,
                onClose = onClose,
                modifier = modifier,
                requestStarted = { requestInFlight.value = true },
                requestFinished = { requestInFlight.value = false },
            )
        } else {
            ProgramLoadingScreen(modifier)
        }
        is DirectCalibrationState.Setup -> if (hasActiveProgram) {
            // Keyed on the state, so the handoff fires once for each distinct state rather than on
            // every recomposition.
            LaunchedEffect(current) { onOpenProgram() }
        } else {
            DirectSetupContent(
                inputs = current.inputs,
                read = current.preview,
                isBusy = false,
                previewError = null,
                store = store,
                scope = scope,
                launchCoroutineScope = launchCoroutineScope,
                onClose = onClose,
                modifier = modifier,
                requestStarted = { requestInFlight.value = true },
                requestFinished = { requestInFlight.value = false },
            )
        }
        is DirectCalibrationState.Active -> DirectRunContent(
            run = current.run,
            store = store,
            captureStore = captureStore,
            scope = scope,
            launchCoroutineScope = launchCoroutineScope,
            sensorsScope = sensorsScope,
            acquireRealCaptureFeature = acquireRealCaptureFeature,
            onSensors = onSensors,
            onClose = onClose,
            modifier = modifier,
        )
        is DirectCalibrationState.Completed -> if (hasActiveProgram) {
            LaunchedEffect(current) { onOpenProgram() }
        } else {
            DirectCalibrationCompletedScreen(
                onConfigureProgram = { onConfigureProgram(current.run) },
                onClose = onClose,
                modifier = modifier,
            )
        }
        is DirectCalibrationState.Failed -> if (hasActiveProgram && current.retained == null) {
            // With nothing retained and a program active, the user is sent to the program. With a
            // retained read, the message stays so the user can refresh or retry.
            LaunchedEffect(current) { onOpenProgram() }
        } else {
            // The title separates an unauthorized failure from all others. refreshRequired sets
            // the detail and the button label, and it also decides whether the button reloads or
            // retries.
            ProgramMessageScreen(
                title = if (current.error == ProgramFailure.UNAUTHORIZED) {
                    "Нужно войти заново"
                } else {
                    "Калибровка пока недоступна"
                },
                detail = if (current.refreshRequired) {
                    "Статус калибровки изменился. Обновите данные, прежде чем продолжить."
                } else {
                    "Не удалось получить актуальную калибровку."
                },
                actionTitle = if (current.refreshRequired) "Обновить" else "Повторить",
                onAction = {
                    launchCoroutineScope.launch {
                        // A refresh-required failure reloads authoritative data. Otherwise the
                        // failed intent is retried.
                        if (current.refreshRequired) store.reloadAuthoritative(scope) else store.retry(scope)
                    }
                },
                modifier = modifier,
            )
        }
    }
}

/**
 * Maps inputs and an optional read onto the setup screen. Each input edit sends the store a copy
 * of the current inputs with one field changed and the other kept. The preview's load list is each
 * step's loadKg, in list order.
 */
@Composable
private fun DirectSetupContent(
    inputs: DirectCalibrationInputs,
    read: DirectCalibrationRead?,
    isBusy: Boolean,
    previewError: String?,
    store: DirectCalibrationStore,
    scope: ProgramScope,
    launchCoroutineScope: CoroutineScope,
    onClose: () -> Unit,
    modifier: Modifier,
    requestStarted: () -> Unit,
    requestFinished: () -> Unit,
) {
    DirectCalibrationSetupScreen(
        startingKg = inputs.startingLoadKg,
        incrementKg = inputs.loadIncrementKg,
        preview = read?.let { preview -> DirectCalibrationPreviewUi(preview.steps.map { it.loadKg }) },
        isPreviewLoading = isBusy,
        previewError = previewError,
        isBusy = isBusy,
        onStartingChange = { store.updateInputs(scope, inputs.copy(startingLoadKg = it)) },
        onIncrementChange = { store.updateInputs(scope, inputs.copy(loadIncrementKg = it)) },
        onPreview = {
            requestStarted()
            launchCoroutineScope.launch {
                // requestStarted runs before the launch, so the flag is already set when the
                // Loading state from this preview arrives and the form stays visible.
                // requestFinished runs only after preview returns normally.
                store.preview(scope)
                requestFinished()
            }
        },
        onStart = {
            launchCoroutineScope.launch { store.start(scope) }
        },
        onLater = onClose,
        modifier = modifier,
    )
}

/**
 * Shows the active run. An attempt reported by the capture store takes priority over the run's own
 * state. Otherwise run.state picks the ready, rejected, capture or manual step screen.
 */
@Composable
private fun DirectRunContent(
    run: DirectCalibrationRead,
    store: DirectCalibrationStore,
    captureStore: DirectCalibrationCaptureStore?,
    scope: ProgramScope,
    launchCoroutineScope: CoroutineScope,
    sensorsScope: SensorsScope?,
    acquireRealCaptureFeature: suspend (SensorsScope) -> RealCaptureFeature?,
    onSensors: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    // Without a capture store the session state is a remembered Idle, so terminalSession below is
    // null.
    val sessionState by (captureStore?.state?.collectAsState() ?: remember {
        mutableStateOf<DirectCalibrationCaptureStore.State>(
            DirectCalibrationCaptureStore.State.Idle,
        )
    })
    // Five session states carry an attempt. Any of them sends the screen to the capture host with
    // that attempt's run and step, even when run.state has moved on.
    val terminalSession = when (val current = sessionState) {
        is DirectCalibrationCaptureStore.State.Recording -> current.attempt
        is DirectCalibrationCaptureStore.State.Stopping -> current.attempt
        is DirectCalibrationCaptureStore.State.DeliveryPending -> current.attempt
        is DirectCalibrationCaptureStore.State.StoppedPersistenceFailure -> current.attempt
        is DirectCalibrationCaptureStore.State.Terminal -> current.attempt
        else -> null
    }
    // Recover a capture left over for this run revision and sync the store with its result.
    LaunchedEffect(scope, run.id, run.revision) {
        // A demo scope, a missing capture store or sensors scope, or no obtainable feature each
        // skip recovery. The capture store's existing feature for this scope is preferred, and a
        // real one is acquired only when it has none.
        if (scope.isDemo) return@LaunchedEffect
        val currentCaptureStore = captureStore ?: return@LaunchedEffect
        val currentSensorsScope = sensorsScope ?: return@LaunchedEffect
        val feature = currentCaptureStore.featureFor(scope)
            ?: acquireRealCaptureFeature(currentSensorsScope)
            ?: return@LaunchedEffect
        // If the store rejects the recovered run, the authoritative state is reloaded instead. The
        // reload runs in the host's scope: its Loading state takes this run screen, and with it this
        // effect, out of composition.
        when (val recovery = currentCaptureStore.recover(scope, run, feature)) {
            is DirectCalibrationCaptureStore.Recovery.Captured -> if (
                !store.applyCapturedRun(scope, recovery.run)
            ) launchCoroutineScope.launch { store.reloadAuthoritative(scope) }
            // RefreshManagement always reloads, while None leaves the current state as it is.
            DirectCalibrationCaptureStore.Recovery.RefreshManagement ->
                launchCoroutineScope.launch { store.reloadAuthoritative(scope) }
            DirectCalibrationCaptureStore.Recovery.None -> Unit
        }
    }
    // These are the recovery effect's conditions minus the sensors scope. Returning early keeps
    // the state-based screens below from being composed alongside the capture host.
    if (!scope.isDemo && captureStore != null && terminalSession != null) {
        DirectCalibrationCaptureHost(
            scope = scope,
            captureStore = captureStore,
            run = terminalSession.run,
            step = terminalSession.step,
            sensorsScope = sensorsScope,
            acquire = acquireRealCaptureFeature,
            onAccepted = { capturedRun ->
                if (!store.applyCapturedRun(scope, capturedRun)) {
                    launchCoroutineScope.launch { store.reloadAuthoritative(scope) }
                }
            },
            onRefreshManagement = { launchCoroutineScope.launch { store.reloadAuthoritative(scope) } },
            onDiscard = { launchCoroutineScope.launch { store.discardLastSet(scope) } },
            onSensors = onSensors,
            onExit = onClose,
            modifier = modifier,
        )
        return
    }
    // run.state is a plain string. Only READY_TO_COMPLETE and PENDING have screens, and any other
    // value offers a reload.
    when (run.state) {
        "READY_TO_COMPLETE" -> DirectCalibrationReadyScreen(
            hasRecordedSet = run.steps.any { it.setId != null },
            onComplete = { launchCoroutineScope.launch { store.complete(scope) } },
            onDiscard = { launchCoroutineScope.launch { store.discardLastSet(scope) } },
            modifier = modifier,
        )
        "PENDING" -> {
            // UNAVAILABLE steps are checked before PENDING ones, so a rejected step blocks
            // progress until the last set is discarded. For example, steps [PENDING, UNAVAILABLE]
            // show the rejected screen with the second step's ordinal.
            val unavailable = run.steps.firstOrNull {
                it.state == "UNAVAILABLE"
            }
            if (unavailable != null) {
                DirectCalibrationRejectedScreen(
                    ordinal = unavailable.ordinal,
                    onDiscard = {
                        launchCoroutineScope.launch { store.discardLastSet(scope) }
                    },
                    modifier = modifier,
                )
            } else {
                // The first PENDING step in list order is the one offered next.
                val pending = run.steps.firstOrNull { it.state == "PENDING" }
                // A PENDING run with no pending step cannot go forward, so the user is offered a
                // reload instead.
                if (pending == null) {
                    ProgramMessageScreen(
                        title = "Калибровка требует обновления",
                        detail = "Сервер не вернул следующую ступень.",
                        actionTitle = "Обновить",
                        onAction = { launchCoroutineScope.launch { store.reloadAuthoritative(scope) } },
                        modifier = modifier,
                    )
                } else if (!scope.isDemo && captureStore != null) {
                    // Capture needs a non-demo scope and a capture store. The sensors scope may be
                    // null here and is passed through unchanged.
                    DirectCalibrationCaptureHost(
                        scope = scope,
                        captureStore = captureStore,
                        run = run,
                        step = pending,
                        sensorsScope = sensorsScope,
                        acquire = acquireRealCaptureFeature,
                        onAccepted = { capturedRun ->
                            if (!store.applyCapturedRun(scope, capturedRun)) {
                                launchCoroutineScope.launch { store.reloadAuthoritative(scope) }
                            }
                        },
                        onRefreshManagement = { launchCoroutineScope.launch { store.reloadAuthoritative(scope) } },
                        onDiscard = { launchCoroutineScope.launch { store.discardLastSet(scope) } },
                        onSensors = onSensors,
                        onExit = onClose,
                        modifier = modifier,
                    )
                } else {
                    // Without capture, the step screen shows the step's load and rep range. total
                    // counts every step, whatever its state.
                    DirectCalibrationStepScreen(
                        ordinal = pending.ordinal,
                        total = run.steps.size,
                        loadKg = pending.loadKg,
                        targetRepsMin = pending.targetRepsMin,
                        targetRepsMax = pending.targetRepsMax,
                        hasRecordedSet = run.steps.any { it.setId != null },
                        onRecordUnavailable = {},
                        onSensors = onSensors,
                        onDiscard = { launchCoroutineScope.launch { store.discardLastSet(scope) } },
                        modifier = modifier,
                    )
                }
            }
        }
        else -> ProgramMessageScreen(
            title = "Калибровка требует обновления",
            detail = "Сервер вернул неподдерживаемое состояние.",
            actionTitle = "Обновить",
            onAction = { launchCoroutineScope.launch { store.reloadAuthoritative(scope) } },
            modifier = modifier,
        )
    }
}

/**
 * The when is an expression with no else branch, so it must cover every state type. Unconfigured
 * carries no scope and never belongs to any.
 */
private fun DirectCalibrationState.belongsTo(scope: ProgramScope): Boolean =
    when (this) {
        DirectCalibrationState.Unconfigured -> false
        is DirectCalibrationState.Setup -> this.scope == scope
        is DirectCalibrationState.Loading -> this.scope == scope
        is DirectCalibrationState.Active -> this.scope == scope
        is DirectCalibrationState.Completed -> this.scope == scope
        is DirectCalibrationState.Failed -> this.scope == scope
    }
