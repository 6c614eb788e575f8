/*
 * Hosts the measurement route on top of a live sensor capture feature, for a non-demo measurement
 * scope whose sensors scope matches it. It first obtains a recovery feature and a capture feature,
 * attaches a recovery boundary to the store, and shows a checking or failure variant of
 * MeasurementRouteHost until capture is available. With a live feature it collects the feature's
 * flows, looks up any pending measurement for the selected session, and derives guards (busy,
 * local failure, interrupted recording, pending state) that gate every callback passed down. The
 * capture state then picks the screen: the live dashboard while recording, a saving screen while
 * stopping or delivering, and the measurement route otherwise. Effects keyed on capture changes
 * drive outbox refreshes, the accepted-set refresh, wearable notifications, error messages and
 * keeping the screen on, and the helpers at the end map capture-layer results into measurement
 * terms.
 */
package com.renrerel.aigym.feature.measurement.ui

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.capture.CaptureAdvanceOutcome
import com.renrerel.aigym.core.capture.CaptureInterruptedRecordingDiscard
import com.renrerel.aigym.core.capture.CaptureInterruptedRecordingInspection
import com.renrerel.aigym.core.capture.CaptureInterruptedRecordingSave
import com.renrerel.aigym.core.capture.CapturePhase
import com.renrerel.aigym.core.capture.CapturePurpose
import com.renrerel.aigym.core.capture.CaptureRecoveryFeature
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.PhysicalCaptureReadiness
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.network.RawExerciseType
import com.renrerel.aigym.core.observability.ClientObservability
import com.renrerel.aigym.feature.measurement.MeasurementExercise
import com.renrerel.aigym.feature.measurement.MeasurementInterruptedActionResult
import com.renrerel.aigym.feature.measurement.MeasurementInterruptedRecording
import com.renrerel.aigym.feature.measurement.MeasurementInterruptedRecordingBoundary
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementState
import com.renrerel.aigym.feature.measurement.MeasurementStore
import com.renrerel.aigym.feature.measurement.RealMeasurementRecordingFeature
import com.renrerel.aigym.feature.measurement.mayStartAfterPendingMeasurement
import com.renrerel.aigym.feature.measurement.measurementRouteNeedsWorkoutLease
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboard
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboardUi
import com.renrerel.aigym.feature.recording.ui.LiveRecordingPalette
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationScope
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationsController
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * A null from acquire counts as a failed acquisition, just like a thrown error. activateWorkout
 * runs only when the route needs a workout lease. With the default acquireRecovery no recovery
 * boundary is attached, so recoveryChecked stays false and manual entry never starts.
 * retryOutbox's Boolean result is ignored by every caller here.
 */
@Composable
fun RealMeasurementRouteHost(
    observability: ClientObservability,
    state: MeasurementState,
    scope: MeasurementScope?,
    sensorsScope: SensorsScope?,
    acquire: suspend (SensorsScope) -> RealCaptureFeature?,
    activateWorkout: (SensorsScope) -> Unit = {},
    acquireRecovery: suspend (MeasurementScope) -> CaptureRecoveryFeature? = { null },
    retryOutbox: suspend (MeasurementScope) -> Boolean = { false },
    store: MeasurementStore,
    wearableNotifications: WearableNotificationsController,
    manualEntry: Boolean = false,
    onManualEntryComplete: () -> Unit = {},
    onLoad: (Boolean) -> Unit,
    onCreate: () -> Unit,
    onOpen: (String) -> Unit,
    onContinue: () -> Unit,
    onFinish: () -> Unit,
    onFinishOffline: () -> Unit,
    onSelectLocal: (String) -> Unit,
    onShowList: () -> Unit,
    onShowSession: () -> Unit,
    onPrepare: () -> Unit,
    onOpenResult: (String) -> Unit,
    onWeight: (Double) -> Unit,
    onExercise: (MeasurementExercise) -> Unit,
    onLoadBench: (String) -> Unit,
    onSensors: () -> Unit,
    onClose: () -> Unit,
) {
    // Logs the action and the analysis screen only when a scope exists; with a null scope, opening
    // analysis records nothing.
    val openAnalysis = {
        if (scope != null) {
            observability.action(
                ClientObservability.Ticket(scope.accountId, scope.generation, scope.isDemo),
                "measurement_open_analysis",
            )
            observability.screen("measurement_analysis", scope.accountId, scope.generation)
        }
    }
    // Cancelled when this host leaves composition. The fallback branch launches save, discard and
    // retry on it.
    val hostScope = rememberCoroutineScope()
    // Every recovery value is remembered per scope, so a new scope clears the feature, the failure
    // flag, the attempt counter and the checked flag. The raw MutableState holder is kept so
    // startMeasurement can write the feature from its coroutine.
    val recoveryFeatureState = remember(scope) { mutableStateOf<CaptureRecoveryFeature?>(null) }
    var recoveryFeature by recoveryFeatureState
    var recoveryFailed by remember(scope) { mutableStateOf(false) }
    // Each increment restarts the acquisition effect below, which is how the fallback retry
    // re-checks recovery.
    var recoveryAttempt by remember(scope) { mutableIntStateOf(0) }
    var recoveryChecked by remember(scope) { mutableStateOf(false) }
    // A null or demo scope yields no feature without calling acquireRecovery.
    // CancellationException is rethrown, so a restart caused by changed keys is not recorded as a
    // failure. Any other throwable sets recoveryFailed and leaves the feature null.
    LaunchedEffect(scope, recoveryAttempt) {
        recoveryFailed = false
        recoveryFeature = try {
            if (scope == null || scope.isDemo) null else acquireRecovery(scope)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            recoveryFailed = true
            null
        }
    }
    // Rebuilt only when the feature instance changes, so the boundary stays the same object across
    // recompositions and the attach/detach effect below does not churn.
    val recoveryBoundary = remember(recoveryFeature) {
        recoveryFeature?.let { feature -> RealMeasurementRouteHostRecoveryBoundary(feature) }
    }
    // The store's own scope can lag the route's scope. Attach and discovery only happen once both
    // are equal, so a store still holding a previous account or generation never gets this
    // boundary.
    val storeScope = state.scope
    // Attach and detach are paired. When any key changes, onDispose detaches the old boundary
    // before the effect attaches a new one, so the store never holds two boundaries from this
    // host.
    DisposableEffect(store, storeScope, scope, recoveryBoundary) {
        if (storeScope == scope && scope != null && !scope.isDemo && recoveryBoundary != null) {
            store.attachInterruptedRecordingBoundary(scope, recoveryBoundary)
            onDispose { store.detachInterruptedRecordingBoundary(scope, recoveryBoundary) }
        } else {
            onDispose {}
        }
    }
    // recoveryChecked is reset on every key change and becomes true only when
    // discoverInterruptedRecording returns true. If the attach conditions fail it stays false,
    // which keeps the manual-entry effect idle.
    LaunchedEffect(store, storeScope, scope, recoveryBoundary) {
        recoveryChecked = false
        if (storeScope == scope && scope != null && !scope.isDemo && recoveryBoundary != null) {
            recoveryChecked = store.discoverInterruptedRecording(scope)
        }
    }
    // The sensors scope is used only when it belongs to the same account, athlete and generation
    // as a non-demo measurement scope. For example, a sensors generation of 3 against a
    // measurement generation of 4 gives null, so no capture feature is acquired.
    val captureScope = sensorsScope?.takeIf {
        scope != null && !scope.isDemo &&
            it.accountId == scope.accountId &&
            it.athleteId == scope.athleteId &&
            it.sessionGeneration == scope.generation
    }
    // Keyed on captureScope, so a scope change drops the old feature and restarts from "not
    // complete".
    var feature by remember(captureScope) { mutableStateOf<RealCaptureFeature?>(null) }
    var captureAcquisitionComplete by remember(captureScope) { mutableStateOf(false) }
    var captureAcquisitionFailed by remember(captureScope) { mutableStateOf(false) }
    var captureAcquisitionAttempt by remember(captureScope) { mutableIntStateOf(0) }
    // A null captureScope finishes with no feature and complete set to true. On a throw the
    // assignment is skipped, so feature keeps its previous value and the failed flag is set.
    // Cancellation also marks the acquisition complete before rethrowing.
    LaunchedEffect(captureScope, captureAcquisitionAttempt) {
        captureAcquisitionComplete = false
        captureAcquisitionFailed = false
        try {
            feature = captureScope?.let { acquire(it) }
        } catch (error: CancellationException) {
            captureAcquisitionComplete = true
            throw error
        } catch (_: Throwable) {
            captureAcquisitionFailed = true
        }
        captureAcquisitionComplete = true
    }
    // A delegated var cannot be smart-cast, so this plain local is what the null check below
    // narrows to non-null for the rest of the function.
    val real = feature
    // Re-runs when the route, the selected session's status or the local draft identity changes.
    // It activates the lease only when a feature exists and measurementRouteNeedsWorkoutLease
    // accepts the route with an ACTIVE session flag and draft presence.
    LaunchedEffect(
        captureScope,
        real,
        state.route,
        state.selectedSession?.status,
        state.localDraft?.clientSessionId,
    ) {
        val leaseScope = captureScope ?: return@LaunchedEffect
        if (
            real != null &&
            measurementRouteNeedsWorkoutLease(
                state.route,
                state.selectedSession?.status == "ACTIVE",
                state.localDraft != null,
            )
        ) {
            activateWorkout(leaseScope)
        }
    }
    // Any missing piece (scope, non-demo scope, matching sensors scope, finished and successful
    // acquisition, non-null feature) selects the fallback route, so every effect after this branch
    // runs only with a live feature.
    if (
        scope == null || scope.isDemo || captureScope == null ||
        !captureAcquisitionComplete || captureAcquisitionFailed || real == null
    ) {
        // Without a live capture feature the route shows only the checking or failure status.
        val captureFailed = captureAcquisitionComplete && (captureAcquisitionFailed || real == null)
        // The interrupted recording can still be saved or discarded in the fallback. Both actions
        // re-read scope and state.interrupted when tapped and launch on hostScope, without the
        // busy guard that the live branch uses.
        val interrupted = state.interrupted?.let { recording ->
            MeasurementRecordingPresentation.Interrupted(
                recording.rawAvailable,
                state.interruptedBusy,
                state.interruptedMessage,
                {
                    val owner = scope
                    val pending = state.interrupted
                    if (owner != null && pending != null) {
                        hostScope.launch { store.saveInterruptedRecording(owner) }
                    }
                },
                {
                    val owner = scope
                    val pending = state.interrupted
                    if (owner != null && pending != null) {
                        hostScope.launch { store.discardInterruptedRecording(owner) }
                    }
                },
            )
        }
        // Caller callbacks pass through unguarded here. Neither side is shown as ready, and
        // onStart does nothing.
        MeasurementRouteHost(
            state = state,
            scope = scope,
            onLoad = onLoad,
            onCreate = onCreate,
            onOpen = onOpen,
            onContinue = onContinue,
            onFinish = onFinish,
            onFinishOffline = onFinishOffline,
            onSelectLocal = onSelectLocal,
            onShowList = onShowList,
            onShowSession = onShowSession,
            onPrepare = onPrepare,
            onOpenResult = onOpenResult,
            onWeight = onWeight,
            onExercise = onExercise,
            onLoadBench = onLoadBench,
            onSensors = onSensors,
            onClose = onClose,
            recording = MeasurementRecordingPresentation(
                leftReady = false,
                rightReady = false,
                isBusy = !captureFailed,
                pending = if (captureFailed) {
                    MeasurementRecordingPresentation.Pending.FAILED
                } else {
                    MeasurementRecordingPresentation.Pending.CHECKING
                },
                onStart = {},
                onRetry = if (captureFailed || recoveryFailed) {
                    {
                        // A capture failure takes priority and re-runs acquisition. Otherwise only
                        // a recovery failure is left: the outbox is retried first, then
                        // recoveryAttempt re-runs recovery acquisition. When neither failed,
                        // onRetry is null and no retry is offered.
                        if (captureFailed) {
                            captureAcquisitionAttempt += 1
                        } else {
                            hostScope.launch {
                                if (scope != null) {
                                    retryOutbox(scope)
                                }
                                recoveryAttempt += 1
                            }
                        }
                    }
                } else {
                    null
                },
                message = when {
                    // The capture failure message wins over the recovery failure message when both
                    // apply.
                    captureFailed -> "Не удалось подготовить запись."
                    recoveryFailed -> "Не удалось проверить сохранённые подходы."
                    else -> null
                },
                interrupted = interrupted,
            ),
            onOpenAnalysis = openAnalysis,
        )
        return
    }
    // Every new capture value recomposes the host and restarts each effect keyed on capture.
    val capture by real.state.collectAsState()
    // The outbox refresh is held back while a set is being recorded, stopped or delivered, and
    // for a delivered measurement set, which the accepted-set refresh below loads (a list load
    // running at the same time would make that refresh fail). It resumes on the next outbox
    // revision or capture change after that.
    LaunchedEffect(state.outboxRevision, capture, scope) {
        val owner = scope ?: return@LaunchedEffect
        if (capture.allowsOutboxRefresh()) store.refreshAfterOutbox(owner)
    }
    val readiness by real.readiness.collectAsState()
    val feedback by real.liveFeedback.collectAsState()
    // When this feature instance is no longer current, the host shows the route with actions
    // disabled, the pending lookup reports Failed, and every action guard refuses to run.
    val recordingCurrent by real.isCurrent.collectAsState()
    val recordingConnection by real.sensorConnectionState.collectAsState()
    // Recording actions run here and are cancelled with this part of the composition.
    val recordingScope = rememberCoroutineScope()
    val session = state.selectedSession
    // The lookup, retry counter, busy flag and action error are remembered per feature and session
    // id, so switching session clears a busy flag or an error left from the previous one.
    var pendingLookup by remember(real, session?.id) {
        mutableStateOf<PendingLookup>(PendingLookup.Checking)
    }
    // These are kept as MutableState holders, not delegates, because startMeasurement receives the
    // holders themselves and writes through them.
    val pendingRetryState = remember(real, session?.id) { mutableIntStateOf(0) }
    var pendingRetry by pendingRetryState
    val recordingBusyState = remember(real, session?.id) { mutableStateOf(false) }
    var recordingBusy by recordingBusyState
    val actionErrorState = remember(real, session?.id) { mutableStateOf<String?>(null) }
    var actionError by actionErrorState
    // Each run restarts at Checking. A non-current feature gives Failed, no selected session gives
    // Ready(null), and otherwise the session id is parsed as a UUID. A malformed id throws
    // IllegalArgumentException, which lands in Failed. Incrementing pendingRetry after any action
    // forces a fresh lookup.
    LaunchedEffect(real, session, state.route, recordingCurrent, capture, pendingRetry) {
        pendingLookup = PendingLookup.Checking
        if (!recordingCurrent) {
            pendingLookup = PendingLookup.Failed
            return@LaunchedEffect
        }
        val selected = session ?: run {
            pendingLookup = PendingLookup.Ready(null)
            return@LaunchedEffect
        }
        pendingLookup = try {
            PendingLookup.Ready(real.pendingMeasurement(UUID.fromString(selected.id)))
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            PendingLookup.Failed
        }
    }
    // Refreshes only for a delivered MEASUREMENT_SET whose context id equals the recorded session
    // id, and only while that session is selected. A set delivered for session A while session B
    // is selected triggers nothing.
    LaunchedEffect(capture, scope, session?.id) {
        val delivered = capture as? CaptureSessionState.Delivered ?: return@LaunchedEffect
        val recorded = delivered.outcome as? CaptureAdvanceOutcome.MeasurementRecorded ?: return@LaunchedEffect
        if (
            recordingCurrent &&
            delivered.context.purpose == CapturePurpose.MEASUREMENT_SET &&
            delivered.context.contextId == recorded.sessionId &&
            recorded.sessionId.toString() == session?.id
        ) {
            // Passes the server session and set ids together with the clientSetId from the
            // delivery context.
            store.refreshAcceptedMeasurement(
                scope,
                recorded.sessionId.toString(),
                recorded.setId.toString(),
                delivered.context.clientSetId,
            )
        }
    }
    // scope is smart-cast to non-null by the fallback return above. StateFlow replays its current
    // value to each new collector, so drop(1) delivers only transitions after this effect starts.
    // Without a selected session nothing is collected.
    LaunchedEffect(real, scope, session?.id) {
        val notificationScope = WearableNotificationScope(
            scope.accountId,
            scope.athleteId,
            scope.generation,
            scope.isDemo,
        )
        val sessionId = session?.id ?: return@LaunchedEffect
        real.state.drop(1).collect(WearableNotificationCollector(real, sessionId, wearableNotifications, notificationScope))
    }
    // A delivery failure only sets a message. A stop or persistence failure sets a different
    // message and moves to the session view. Other states leave actionError unchanged; the actions
    // clear it themselves.
    LaunchedEffect(capture) {
        when (capture) {
            is CaptureSessionState.DeliveryFailed -> {
                actionError = "Подход сохранён на устройстве и будет отправлен при восстановлении соединения."
            }
            is CaptureSessionState.StopFailed,
            is CaptureSessionState.PersistenceFailed,
            -> {
                actionError = "Не удалось сохранить подход. Проверьте состояние записи и повторите действие."
                onShowSession()
            }
            else -> Unit
        }
    }
    // The screen is kept on only while the current feature is recording.
    KeepScreenAwake(recordingCurrent && capture is CaptureSessionState.Recording)
    val measurementRecording = RealMeasurementRecordingFeature(captureScope, real)
    // Ready only when readiness exists, has its required streams, and its authority's generation,
    // account and athlete all match captureScope.
    val sensorsReady = readiness.matches(captureScope)
    // Missing readiness is treated as live height being available.
    val liveHeightAvailable = readiness?.liveHeightAvailable ?: true
    val localFailure = capture is CaptureSessionState.StopFailed || capture is CaptureSessionState.PersistenceFailed
    // Each condition is also a key, so the effect re-checks whenever one changes. Manual entry
    // starts only when it was requested, the store holds this scope, recovery has been checked,
    // the feature is current, there is no local failure, no interrupted recording (busy or not),
    // no pending deliveries, and the lookup is Ready.
    LaunchedEffect(
        manualEntry,
        recoveryChecked,
        pendingLookup,
        recordingCurrent,
        localFailure,
        state.scope,
        state.interrupted,
        state.interruptedBusy,
        state.pendingDeliveryCount,
        state.route,
        scope,
    ) {
        if (
            !manualEntry || scope == null || state.scope != scope || !recoveryChecked || !recordingCurrent ||
            localFailure || state.interruptedBusy || state.interrupted != null ||
            state.pendingDeliveryCount != 0 || pendingLookup !is PendingLookup.Ready
        ) {
            return@LaunchedEffect
        }
        // The cast holds because the guard above returned unless the lookup was Ready. A pending
        // snapshot blocks manual entry.
        if ((pendingLookup as PendingLookup.Ready).snapshot != null) {
            return@LaunchedEffect
        }
        // onManualEntryComplete fires only when the store reports that it entered the workout. On
        // false, the effect waits for a key change.
        if (store.enterManualWorkout(scope)) {
            onManualEntryComplete()
        }
    }
    // Each side counts as connected only when the sensors controller is Open for this exact scope
    // and has a connected peripheral assigned to that side.
    val leftConnected = recordingConnection.connected(captureScope, BoundSide.LEFT)
    val rightConnected = recordingConnection.connected(captureScope, BoundSide.RIGHT)
    // Shown as the busy state. It covers a non-current feature, any running action, an interrupted
    // action, an unresolved lookup, and capture states that are still in flight.
    val setupBlocked = !recordingCurrent || recordingBusy || state.interruptedBusy ||
        pendingLookup !is PendingLookup.Ready ||
        capture is CaptureSessionState.Recording ||
        capture is CaptureSessionState.Stopping ||
        capture is CaptureSessionState.Delivering
    // Derived from the capture state and the lookup; see pendingKind for the priority order.
    val pendingState = pendingKind(capture, pendingLookup)
    // Starting needs a current, idle host with no interrupted recording, matching sensors, a
    // preparable set, a session or local draft, and no refresh required. The pending lookup must
    // allow a fresh measurement, and capture must be Idle, Delivered or DeliveryFailed.
    val canStart = recordingCurrent && !recordingBusy && !state.interruptedBusy && state.interrupted == null &&
        sensorsReady && state.canPrepareSet &&
        (session != null || state.localDraft != null) && !state.refreshRequired &&
        pendingAllowsFreshMeasurement(pendingLookup, capture) &&
        (
            capture is CaptureSessionState.Idle ||
                capture is CaptureSessionState.Delivered ||
                capture is CaptureSessionState.DeliveryFailed
            )
    // An action error takes precedence. The interrupted message shows only while an interrupted
    // recording exists.
    val message = actionError ?: state.interruptedMessage?.takeIf { state.interrupted != null }
    // Unlike the fallback, these actions refuse while recordingBusy. The finally block clears busy
    // and bumps pendingRetry even when the store call throws, so the lookup always re-runs.
    val interrupted = state.interrupted?.let { recording ->
        MeasurementRecordingPresentation.Interrupted(
            recording.rawAvailable,
            state.interruptedBusy || recordingBusy,
            state.interruptedMessage,
            {
                val pending = state.interrupted
                if (recordingCurrent && !recordingBusy && pending != null) {
                    recordingBusy = true
                    recordingScope.launch {
                        try {
                            store.saveInterruptedRecording(scope)
                        } finally {
                            recordingBusy = false
                            pendingRetry += 1
                        }
                    }
                }
            },
            {
                val pending = state.interrupted
                if (recordingCurrent && !recordingBusy && pending != null) {
                    recordingBusy = true
                    recordingScope.launch {
                        try {
                            store.discardInterruptedRecording(scope)
                        } finally {
                            recordingBusy = false
                            pendingRetry += 1
                        }
                    }
                }
            },
        )
    }
    // The lambda re-checks the guards when tapped because taps can arrive before the next
    // recomposition. Busy is set synchronously, which blocks a second tap before the launched
    // coroutine runs.
    val startRecording = {
        if (
            canStart && recordingCurrent && !recordingBusy &&
            pendingLookup is PendingLookup.Ready && capture !is CaptureSessionState.Recording
        ) {
            recordingBusy = true
            actionError = null
            recordingScope.launch {
                startMeasurement(
                    scope, session, measurementRecording, state, store, onShowSession, observability,
                    recoveryFeatureState, actionErrorState, recordingBusyState, pendingRetryState,
                )
            }
        }
    }
    // Retries the outbox and ignores its result. The finally block clears busy and re-runs the
    // lookup either way.
    val retryPending = {
        if (recordingCurrent && !recordingBusy) {
            recordingBusy = true
            actionError = null
            recordingScope.launch {
                try {
                    retryOutbox(scope)
                } finally {
                    recordingBusy = false
                    pendingRetry += 1
                }
            }
        }
    }
    // The full presentation is used by the route branch below; the non-current branch copies it
    // with actions removed.
    val presentation = MeasurementRecordingPresentation(
        leftReady = leftConnected,
        rightReady = rightConnected,
        isBusy = setupBlocked,
        pending = pendingState,
        onStart = startRecording,
        onRetry = retryPending,
        canStart = canStart,
        message = message,
        interrupted = interrupted,
        liveHeightAvailable = liveHeightAvailable,
    )
    // With a non-current feature only loading, the list, the session view and closing still act.
    // The other callbacks are no-ops, and start, retry and interrupted actions are removed.
    if (!recordingCurrent) {
        MeasurementRouteHost(
            state = state,
            scope = scope,
            onLoad = onLoad,
            onCreate = {},
            onOpen = {},
            onContinue = {},
            onFinish = {},
            onFinishOffline = {},
            onSelectLocal = {},
            onShowList = onShowList,
            onShowSession = onShowSession,
            onPrepare = {},
            onOpenResult = {},
            onWeight = {},
            onExercise = {},
            onLoadBench = {},
            onSensors = {},
            onClose = onClose,
            recording = presentation.copy(
                isBusy = false,
                onRetry = null,
                canStart = false,
                interrupted = null,
            ),
        )
        return
    }
    // The capture state picks the screen. Failed, idle and delivered states all fall through to
    // the route.
    when (capture) {
        is CaptureSessionState.Recording -> {
            // Logs the recording screen once per scope for as long as this branch stays composed.
            LaunchedEffect(scope) {
                if (scope != null) {
                    observability.screen("measurement_recording", scope.accountId, scope.generation)
                }
            }
            // For deadlifts the live rep count, velocities and loss are hidden, a different hint
            // is shown, and the final flag is false.
            val deadlift =
                (capture as CaptureSessionState.Recording).frozen.exerciseType == RawExerciseType.DEADLIFT
            // An empty handler consumes system back, so leaving during a recording goes only
            // through stop or cancel.
            BackHandler(enabled = true) {}
            LiveRecordingDashboard(
                LiveRecordingDashboardUi(
                    if (!deadlift) feedback.provisionalRepCount else 0,
                    if (!deadlift) feedback.lastAcceptedRep?.velocityMps else null,
                    if (!deadlift) feedback.acceptedReps.map { it.velocityMps } else emptyList(),
                    if (!deadlift) feedback.velocityLossPercent else null,
                    LiveRecordingPalette.FREE,
                    null,
                    recordingConnection.connected(captureScope, BoundSide.LEFT),
                    recordingConnection.connected(captureScope, BoundSide.RIGHT),
                    session == null,
                    if (deadlift) {
                        "После подхода вы увидите повторы и расчётную скорость подъёма"
                    } else {
                        "Запись идёт. Завершите её после подхода."
                    },
                    !deadlift,
                ),
                {
                    // Reads real.state.value after stop instead of the collected capture, which
                    // still holds the Recording value from this composition. The outbox is
                    // refreshed only if the post-stop state allows it.
                    if (recordingCurrent && !recordingBusy) {
                        recordingBusy = true
                        actionError = null
                        recordingScope.launch {
                            try {
                                real.stop()
                                if (real.state.value.allowsOutboxRefresh()) store.refreshAfterOutbox(scope)
                            } finally {
                                recordingBusy = false
                                pendingRetry += 1
                            }
                        }
                    }
                },
                {
                    // Cancels the active recording under the same busy guard. The finally block
                    // re-runs the pending lookup.
                    if (recordingCurrent && !recordingBusy) {
                        recordingBusy = true
                        actionError = null
                        recordingScope.launch {
                            try {
                                real.cancelActive()
                            } finally {
                                recordingBusy = false
                                pendingRetry += 1
                            }
                        }
                    }
                },
            )
        }
        is CaptureSessionState.Stopping,
        is CaptureSessionState.Delivering,
        -> {
            // Back is swallowed while the set is being stopped or delivered; only the saving text
            // is shown.
            BackHandler(enabled = true) {}
            DeliveryLoading()
        }
        else -> {
            // A local stop or persistence failure blocks creating, finishing, the list, preparing
            // and sensors. Opening is still allowed for the current session. Close stays allowed
            // whenever the host is not busy, is not current, or has a local failure, so a failure
            // never traps the user on this screen.
            MeasurementRouteHost(
                state = state,
                scope = scope,
                onLoad = { refresh -> if (recordingCurrent && !recordingBusy) onLoad(refresh) },
                onCreate = {
                    if (recordingCurrent && !recordingBusy && !localFailure && !state.interruptedBusy) {
                        // Clears a stale error before the route changes.
                        actionError = null
                        onCreate()
                    }
                },
                onOpen = { id ->
                    if (recordingCurrent && !recordingBusy && (!localFailure || id == session?.id)) {
                        actionError = null
                        onOpen(id)
                    }
                },
                onContinue = { if (recordingCurrent && !recordingBusy && session != null) onContinue() },
                onFinish = {
                    if (recordingCurrent && !recordingBusy && !localFailure && !state.interruptedBusy) {
                        actionError = null
                        onFinish()
                    }
                },
                onFinishOffline = {
                    if (recordingCurrent && !recordingBusy && !state.interruptedBusy) onFinishOffline()
                },
                onSelectLocal = { id -> if (recordingCurrent && !recordingBusy) onSelectLocal(id) },
                onShowList = { if (recordingCurrent && !recordingBusy && !localFailure) onShowList() },
                onShowSession = { if (recordingCurrent && !recordingBusy) onShowSession() },
                onPrepare = {
                    if (
                        recordingCurrent && !recordingBusy && !localFailure && !state.interruptedBusy &&
                        capture !is CaptureSessionState.Recording
                    ) {
                        actionError = null
                        onPrepare()
                    }
                },
                onOpenResult = { id -> if (!recordingBusy) onOpenResult(id) },
                onWeight = { weight -> if (!recordingBusy) onWeight(weight) },
                onExercise = { exercise -> if (!recordingBusy) onExercise(exercise) },
                onLoadBench = { id -> if (!recordingBusy) onLoadBench(id) },
                onSensors = { if (recordingCurrent && !recordingBusy && !localFailure) onSensors() },
                onClose = { if (!recordingBusy || !recordingCurrent || localFailure) onClose() },
                recording = presentation,
                onOpenAnalysis = openAnalysis,
            )
        }
    }
}

// Callback guards: the receiver state blocks every action while it is true.
private fun MutableState<Boolean>.runIfUnlockedAndConnected(
    connected: State<Boolean>,
    action: () -> Unit,
) {
    // Runs only while the receiver flag is false and connected is true.
    if (!value && connected.value) action()
}

/**
 * Runs only when unlocked, fresh is false and connected is true. There must be no interrupted
 * recording or interrupted action, the pending lookup must allow a fresh measurement, and no
 * refresh may be required.
 */
private fun MutableState<Boolean>.runIfFreshMeasurementAllowed(
    fresh: Boolean,
    measurement: MeasurementState,
    connected: State<Boolean>,
    pendingLookup: MutableState<PendingLookup>,
    capture: State<CaptureSessionState>,
    action: () -> Unit,
) {
    if (!value && !fresh && connected.value &&
        measurement.interrupted == null &&
        !measurement.interruptedBusy &&
        pendingAllowsFreshMeasurement(
            pendingLookup.value,
            capture.value,
        ) && !measurement.refreshRequired
    ) {
        action()
    }
}

/**
 * The three overloads erase to the same JVM signature (a MutableState and a Function1 returning a
 * Function1), so distinct JvmNames are needed for them to compile. Each wraps the action so it is
 * skipped while the flag is true.
 */
@JvmName("useIfUnlockedString")
private fun MutableState<Boolean>.useIfUnlocked(action: (String) -> Unit): (String) -> Unit =
    { value -> if (!this.value) action(value) }

@JvmName("useIfUnlockedDouble")
private fun MutableState<Boolean>.useIfUnlocked(action: (Double) -> Unit): (Double) -> Unit =
    { value -> if (!this.value) action(value) }

@JvmName("useIfUnlockedExercise")
private fun MutableState<Boolean>.useIfUnlocked(
    action: (MeasurementExercise) -> Unit,
): (MeasurementExercise) -> Unit = { value -> if (!this.value) action(value) }

/**
 * Same as the connected guard, with an extra requirement that fresh is false.
 */
private fun MutableState<Boolean>.runIfIdleAndConnected(
    fresh: Boolean,
    connected: State<Boolean>,
    action: () -> Unit,
) {
    if (!value && !fresh && connected.value) action()
}

/**
 * A null readiness never matches. Otherwise the streams must be present and the authority's
 * generation, canonical account and canonical athlete must equal the sensors scope.
 */
private fun PhysicalCaptureReadiness?.matches(scope: SensorsScope): Boolean =
    this != null && hasRequiredStreams &&
        authority.sessionGeneration == scope.sessionGeneration &&
        authority.owner.canonicalAccountId == scope.accountId &&
        authority.owner.canonicalAthleteId == scope.athleteId

/**
 * Copies the manifest's set id, start time, ordinal and retained draft, plus whether raw data is
 * available.
 */
internal fun CaptureInterruptedRecordingInspection.toMeasurement(): MeasurementInterruptedRecording =
    MeasurementInterruptedRecording(
        clientSetId = manifest.clientSetId,
        rawAvailable = rawAvailable,
        startedAtEpochMillis = manifest.startedAtEpochMillis,
        ordinal = manifest.ordinal,
        retainedLocalDraft = manifest.retainedLocalDraft,
    )

/**
 * Queued and Reconciled both count as saved. A generation mismatch or a missing recording becomes
 * FAILED. There is no else branch, so a new result type fails compilation until it is mapped.
 */
internal fun CaptureInterruptedRecordingSave.toAction(
): MeasurementInterruptedActionResult = when (this) {
    is CaptureInterruptedRecordingSave.Queued,
    is CaptureInterruptedRecordingSave.Reconciled,
    -> MeasurementInterruptedActionResult.SAVED
    is CaptureInterruptedRecordingSave.SavedLocally ->
        MeasurementInterruptedActionResult.SAVED_LOCALLY
    is CaptureInterruptedRecordingSave.MissingRaw ->
        MeasurementInterruptedActionResult.MISSING_RAW
    CaptureInterruptedRecordingSave.GenerationMismatch,
    CaptureInterruptedRecordingSave.NotFound,
    -> MeasurementInterruptedActionResult.FAILED
}

/**
 * A discard refused because the set is still queued maps to KEPT_QUEUED rather than FAILED. A
 * generation mismatch or a missing recording fails.
 */
internal fun CaptureInterruptedRecordingDiscard.toAction():
MeasurementInterruptedActionResult = when (this) {
    CaptureInterruptedRecordingDiscard.Discarded ->
        MeasurementInterruptedActionResult.DISCARDED
    CaptureInterruptedRecordingDiscard.KeptQueued ->
        MeasurementInterruptedActionResult.KEPT_QUEUED
    CaptureInterruptedRecordingDiscard.GenerationMismatch,
    CaptureInterruptedRecordingDiscard.NotFound,
    -> MeasurementInterruptedActionResult.FAILED
}

/**
 * Translates the lookup and capture state into the flags mayStartAfterPendingMeasurement takes. An
 * unresolved lookup gives pendingReady false, and unresolvedArtifact is always false here.
 */
private fun pendingAllowsFreshMeasurement(
    pending: PendingLookup,
    capture: CaptureSessionState,
): Boolean = mayStartAfterPendingMeasurement(
    pendingReady = pending is PendingLookup.Ready,
    hasPending = (pending as? PendingLookup.Ready)?.snapshot != null,
    pendingTerminal = (pending as? PendingLookup.Ready)?.snapshot?.phase ==
        CapturePhase.TERMINAL_ATTENTION,
    deliveryFailed = capture is CaptureSessionState.DeliveryFailed,
    activeOrStoppingOrDelivering = capture is CaptureSessionState.Recording ||
        capture is CaptureSessionState.Stopping || capture is CaptureSessionState.Delivering,
    unresolvedArtifact = false,
)

/**
 * Priority order: Checking, then Failed, then a terminal snapshot, then persistence failure, then
 * stop failure, then retryable. For example, a TERMINAL_ATTENTION snapshot during StopFailed
 * yields TERMINAL. A non-terminal snapshot or a delivery failure yields RETRYABLE, and no snapshot
 * in any other state yields null.
 */
private fun pendingKind(
    state: CaptureSessionState,
    pending: PendingLookup?,
): MeasurementRecordingPresentation.Pending? {
    if (pending is PendingLookup.Checking) return MeasurementRecordingPresentation.Pending.CHECKING
    if (pending is PendingLookup.Failed) return MeasurementRecordingPresentation.Pending.FAILED
    val snapshot = (pending as PendingLookup.Ready).snapshot
    return when {
        snapshot?.phase == CapturePhase.TERMINAL_ATTENTION ->
            MeasurementRecordingPresentation.Pending.TERMINAL
        state is CaptureSessionState.PersistenceFailed ->
            MeasurementRecordingPresentation.Pending.PERSISTENCE_FAILED
        state is CaptureSessionState.StopFailed ->
            MeasurementRecordingPresentation.Pending.STOP_FAILED
        state is CaptureSessionState.DeliveryFailed || snapshot != null ->
            MeasurementRecordingPresentation.Pending.RETRYABLE
        else -> null
    }
}

/**
 * False unless the controller is Open for this exact scope and some peripheral is both assigned to
 * the side and connected.
 */
private fun SensorsControllerState.connected(
    scope: SensorsScope,
    side: BoundSide,
): Boolean = (this as? SensorsControllerState.Open)
    ?.takeIf { it.scope == scope }
    ?.peripherals
    ?.any { it.assignedSide == side && it.isConnected } == true

/**
 * A full-screen progress spinner centred on a dark background.
 */
@Composable
private fun CaptureLoading() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0B)),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator() }
}

/**
 * A full-screen centred saving message, shown while a set is stopping or delivering.
 */
@Composable
private fun DeliveryLoading() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0B)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Сохраняем подход…",
            color = Color(0xFFF4F3F1),
        )
    }
}

@Composable
private fun KeepScreenAwake(enabled: Boolean) {
    // Without a hosting activity nothing is done.
    val activity = LocalActivity.current ?: return
    // Keyed on enabled, so turning it off disposes the effect and clears the flag. Leaving
    // composition clears it too.
    DisposableEffect(activity, enabled) {
        if (enabled) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}

// False while a set is being recorded, stopped or delivered, and for a delivered measurement set,
// which the accepted-set refresh loads.
private fun CaptureSessionState.allowsOutboxRefresh(): Boolean =
    this !is CaptureSessionState.Recording &&
        this !is CaptureSessionState.Stopping &&
        this !is CaptureSessionState.Delivering &&
        (this as? CaptureSessionState.Delivered)?.outcome !is CaptureAdvanceOutcome.MeasurementRecorded
