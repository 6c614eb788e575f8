/*
 * Gates the UI events of a measurement route behind Compose state. Each check reads an active
 * flag, usually an in-flight flag, and fields of MeasurementState or PendingLookup. Only when
 * every condition passes does it either call a callback directly or launch a suspend presenter on
 * the given CoroutineScope. Checks that launch work set the in-flight MutableState to true before
 * launching and pass that same state to the presenter, so a repeated event that arrives before the
 * coroutine runs is dropped. Small read and write helpers wrap MutableState.value and
 * MutableIntState.intValue so that flags and counters are reached in one shape.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.renrerel.aigym.core.capture.CaptureRecoveryFeature
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.observability.ClientObservability
import com.renrerel.aigym.feature.measurement.MeasurementRoute
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementSessionRead
import com.renrerel.aigym.feature.measurement.MeasurementState
import com.renrerel.aigym.feature.measurement.MeasurementStore
import com.renrerel.aigym.feature.measurement.RealMeasurementRecordingFeature
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * When this is called during composition, the read registers the state as a dependency, just as a
 * direct .value read would.
 */
internal fun readRecoveryFeature(state: MutableState<CaptureRecoveryFeature?>): CaptureRecoveryFeature? = state.value

private fun readRecoveryFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setRecoveryFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads through intValue rather than value, so the Int is not boxed.
 */
internal fun readRecoveryCount(state: MutableIntState): Int = state.intValue

private fun readCaptureFeature(state: MutableState<RealCaptureFeature?>): RealCaptureFeature? = state.value

private fun readAttemptCount(state: MutableIntState): Int = state.intValue

/**
 * Launches clearInterrupted only when no interrupted operation is busy and a scope exists. With a
 * null scope or a busy state, nothing is launched.
 */
private fun interruptedCheckA(
    state: MeasurementState,
    scope: MeasurementScope?,
    scope2: CoroutineScope,
    store: MeasurementStore,
) {
    if (!state.interruptedBusy && scope != null) {
        scope2.launch {
            // Any throwable from clearInterrupted is caught and its Result is discarded, so a
            // failed clear is neither retried nor reported here.
            runCatching { store.clearInterrupted(scope) }
        }
    }
}

/**
 * Uses the same guard as interruptedCheckA: a busy state or a null scope means no coroutine is
 * launched.
 */
private fun interruptedCheckB(
    state: MeasurementState,
    scope: MeasurementScope?,
    scope2: CoroutineScope,
    store: MeasurementStore,
) {
    if (!state.interruptedBusy && scope != null) {
        scope2.launch {
            runCatching { store.clearInterrupted(scope) }
        }
    }
}

/**
 * When permitted, this only raises the attempt counter synchronously, for example from 2 to 3.
 * Otherwise it leaves attempts unchanged and launches retryAfterCounter with the retry lambda, the
 * scope and refreshCount.
 */
private fun counterOrRetry(
    permitted: Boolean,
    unauthorized: CoroutineScope,
    attempts: MutableIntState,
    retry: suspend (MeasurementScope?) -> Unit,
    scope: MeasurementScope?,
    refreshCount: MutableIntState,
) {
    if (permitted) {
        setAttemptCount(attempts, readAttemptCount(attempts) + 1)
    } else {
        unauthorized.launch {
            retryAfterCounter(retry, scope, refreshCount)
        }
    }
}

internal fun readPendingLookup(state: MutableState<PendingLookup>): PendingLookup = state.value

internal fun readRefreshCount(state: MutableIntState): Int = state.intValue

private fun readInFlightFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeInFlightFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readConsentFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeConsentFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPermissionFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePermissionFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStartedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeStartedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchId(state: MutableState<String?>): String? = state.value

/**
 * Launches presentLookupA only when the host is active, no launch is in flight and no interrupted
 * operation is busy.
 */
private fun presentLookupCheckA(
    state: MeasurementState,
    activeScope: CoroutineScope,
    active: State<Boolean>,
    launchInFlight: MutableState<Boolean>,
    item: MeasurementStore,
    searchId2: MeasurementScope?,
    refreshCount: MutableIntState,
) {
    if (active.value && !launchInFlight.value && !state.interruptedBusy) {
        // The flag is set before launching, so a second call in the same frame sees true and does
        // nothing. The same state is handed to presentLookupA.
        launchInFlight.value = true
        activeScope.launch { presentLookupA(item, searchId2, launchInFlight, refreshCount) }
    }
}

/**
 * Uses the same gate as presentLookupCheckA but launches presentLookupB.
 */
private fun presentLookupCheckB(
    state: MeasurementState,
    activeScope: CoroutineScope,
    active: State<Boolean>,
    launchInFlight: MutableState<Boolean>,
    item: MeasurementStore,
    searchId2: MeasurementScope?,
    refreshCount: MutableIntState,
) {
    if (active.value && !launchInFlight.value && !state.interruptedBusy) {
        launchInFlight.value = true
        activeScope.launch { presentLookupB(item, searchId2, launchInFlight, refreshCount) }
    }
}

// Starts a fresh weight measurement only when nothing interrupted, pending or capturing blocks it.
private fun presentFreshCheck(
    state: MeasurementState,
    launchInFlight: Boolean,
    pending: MeasurementSessionRead?,
    activeScope: CoroutineScope,
    active: State<Boolean>,
    launchInFlightScope: MutableState<Boolean>,
    pendingLookup: MutableState<PendingLookup>,
    readiness: State<CaptureSessionState>,
    searchId: MeasurementScope?,
    draft: RealMeasurementRecordingFeature?,
    scanLimit: MeasurementStore,
    clock: () -> Long,
    context: ClientObservability,
    datePickerOpen: MutableState<LocalDate?>,
    savedCopy: MutableState<String?>,
    refreshCount: MutableIntState,
) {
    // Every clause must hold. The plain launchInFlight Boolean must be true, while the
    // launchInFlightScope state must be false. A pending session read or a local draft must exist,
    // the route must be Weight, and no refresh may be required. Capture readiness must be Idle,
    // Delivered or DeliveryFailed. For example, readiness Delivered with pending null but a local
    // draft present passes those clauses, while any other readiness state blocks the launch.
    if (active.value && !launchInFlightScope.value &&
        !state.interruptedBusy &&
        state.interrupted == null &&
        pendingAllowsFreshMeasurement(pendingLookup.value, readiness.value) &&
        launchInFlight &&
        (pending != null || state.localDraft != null) &&
        state.route == MeasurementRoute.Weight &&
        state.canPrepareSet &&
        !state.refreshRequired &&
        (
            readiness.value is CaptureSessionState.Idle ||
                readiness.value is CaptureSessionState.Delivered ||
                readiness.value is CaptureSessionState.DeliveryFailed
            )
    ) {
        // The gate is closed before the coroutine starts, so overlapping calls cannot launch
        // presentFreshMeasurement twice.
        launchInFlightScope.value = true
        activeScope.launch {
            presentFreshMeasurement(
                searchId,
                pending,
                draft,
                state,
                scanLimit,
                clock,
                context,
                datePickerOpen,
                savedCopy,
                launchInFlightScope,
                refreshCount,
            )
        }
    }
}

private fun retryCheck(
    user: MeasurementScope?,
    latestUser: ClientObservability,
    activeScope: CoroutineScope,
    active: State<Boolean>,
    launchInFlight: MutableState<Boolean>,
    catalog: MutableState<PendingLookup>,
    refreshCount: MutableIntState,
    refreshRequired: MutableState<String?>,
    retry: suspend (MeasurementScope?) -> Unit,
    pending: RealCaptureFeature,
    catalogAttempt: () -> Unit,
    pending2: State<CaptureSessionState>,
) {
    // While the host is active and idle, a retry action is logged with a ticket built from the
    // scope's accountId, generation and isDemo. A null user skips the log but not the retry.
    if (active.value && !launchInFlight.value) {
        user?.let {
            latestUser.action(ClientObservability.Ticket(it.accountId, it.generation, it.isDemo), "retry")
        }
    }
    // A Failed lookup only raises refreshCount, for example from 0 to 1, and launches nothing. Any
    // other lookup state clears refreshRequired and launches presentRetry.
    if (active.value && !launchInFlight.value && catalog.value is PendingLookup.Failed) {
        setRefreshCount(refreshCount, readRefreshCount(refreshCount) + 1)
    } else if (active.value && !launchInFlight.value) {
        // The old refreshRequired value is cleared before launching, so it is already gone while
        // presentRetry runs.
        refreshRequired.value = null
        launchInFlight.value = true
        activeScope.launch {
            presentRetry(
                retry,
                user,
                pending,
                catalogAttempt,
                pending2,
                catalog,
                refreshRequired,
                launchInFlight,
                refreshCount,
            )
        }
    }
}

/**
 * Launches presentSnapshot with the MeasurementStore once the host is active and idle, and passes
 * launchInFlight as onComplete.
 */
private fun snapshotCheckA(
    activeScope: CoroutineScope,
    active: State<Boolean>,
    launchInFlight: MutableState<Boolean>,
    scope2: MeasurementScope?,
    feature: RealCaptureFeature,
    context: ClientObservability,
    scope: MeasurementStore,
    intent: () -> Unit,
    pending: MutableState<MeasurementDisposition?>,
    spentAmount: MutableIntState,
) {
    if (active.value && !launchInFlight.value) {
        // The gate is closed before launching, so a second event cannot start another snapshot.
        launchInFlight.value = true
        activeScope.launch {
            presentSnapshot(
                searchId = scope2,
                feature = feature,
                context = context,
                scope = scope,
                intent = intent,
                disposition = pending,
                onComplete = launchInFlight,
                pendingAmount = spentAmount,
            )
        }
    }
}

/**
 * Uses the same gate as snapshotCheckA but calls presentSnapshotAlt, which takes no
 * MeasurementStore.
 */
private fun snapshotCheckB(
    activeScope: CoroutineScope,
    active: State<Boolean>,
    launchInFlight: MutableState<Boolean>,
    scope2: MeasurementScope?,
    feature: RealCaptureFeature,
    context: ClientObservability,
    intent: () -> Unit,
    pending: MutableState<MeasurementDisposition?>,
    spentAmount: MutableIntState,
) {
    if (active.value && !launchInFlight.value) {
        launchInFlight.value = true
        activeScope.launch {
            presentSnapshotAlt(
                searchId = scope2,
                feature = feature,
                context = context,
                intent = intent,
                disposition = pending,
                onComplete = launchInFlight,
                pendingAmount = spentAmount,
            )
        }
    }
}

/**
 * Forwards the Boolean to action synchronously only while the host is active and nothing is in
 * flight. Otherwise the event is dropped, not queued.
 */
private fun forwardCheck(
    action: (Boolean) -> Unit,
    launchInFlight: MutableState<Boolean>,
    active: State<Boolean>,
    value: Boolean,
) {
    if (!launchInFlight.value && active.value) {
        action(value)
    }
}

/**
 * Calls onRefresh only when the readiness flag is false, the call is not permitted, and the host
 * is active. There must also be no interruption or busy interruption, the lookup must be Ready
 * with a null snapshot, and no refresh may be required.
 */
private fun refreshCheck(
    permitted: Boolean,
    onRefresh: () -> Unit,
    active: State<Boolean>,
    state: MeasurementState,
    readiness: MutableState<Boolean>,
    pending: MutableState<PendingLookup>,
) {
    // The cast repeats the is check, because Kotlin cannot smart-cast a MutableState.value
    // property read.
    if (!readiness.value && !permitted &&
        active.value &&
        state.interrupted == null &&
        !state.interruptedBusy &&
        pending.value is PendingLookup.Ready &&
        (pending.value as PendingLookup.Ready).snapshot == null &&
        !state.refreshRequired
    ) {
        onRefresh()
    }
}

// The current session is always selectable; another one only while no snapshot is pending.
private fun selectionCheck(
    read: MeasurementSessionRead?,
    creating: Boolean,
    select: (String) -> Unit,
    permitted: MutableState<Boolean>,
    active: State<Boolean>,
    results: MutableState<PendingLookup>,
    id: String,
) {
    // With a null read, every id differs from read?.id, so selection follows the stricter branch.
    // For example, with read id "a" and id "b", "b" is selected only when creating is false and
    // the lookup is Ready with a null snapshot.
    if (!permitted.value && active.value) {
        if (id != read?.id) {
            if (!creating && results.value is PendingLookup.Ready &&
                (results.value as PendingLookup.Ready).snapshot == null
            ) {
                select(id)
            }
        } else {
            select(id)
        }
    }
}

/**
 * Calls intent only when a session read exists, nothing is being created and the host is active.
 */
private fun readyCheck(
    read: MeasurementSessionRead?,
    intent: () -> Unit,
    creating: MutableState<Boolean>,
    active: State<Boolean>,
) {
    if (!creating.value && active.value && read != null) {
        intent()
    }
}

/**
 * Uses the same guard as refreshCheck, clause for clause, before calling onRefresh.
 */
private fun refreshRetryCheck(
    permitted: Boolean,
    onRefresh: () -> Unit,
    active: State<Boolean>,
    state: MeasurementState,
    readiness: MutableState<Boolean>,
    pending: MutableState<PendingLookup>,
) {
    if (!readiness.value && !permitted &&
        active.value &&
        state.interrupted == null &&
        !state.interruptedBusy &&
        pending.value is PendingLookup.Ready &&
        (pending.value as PendingLookup.Ready).snapshot == null &&
        !state.refreshRequired
    ) {
        onRefresh()
    }
}

/**
 * Scans only when a local draft exists and its finish has not been requested. A null draft, or one
 * awaiting finish, makes the call a no-op.
 */
private fun draftCheck(
    capacity: MeasurementState,
    scan: () -> Unit,
    codeRequest: MutableState<Boolean>,
    active: State<Boolean>,
) {
    if (!codeRequest.value && active.value) {
        // The draft is copied to a local val so that the null check smart-casts.
        val localDraft = capacity.localDraft
        if (localDraft != null && !localDraft.finishRequested) {
            scan()
        }
    }
}

/**
 * This is the String counterpart of forwardCheck: the value is forwarded only while the host is
 * active and nothing is in flight.
 */
private fun idForward(
    action: (String) -> Unit,
    launchInFlight: MutableState<Boolean>,
    active: State<Boolean>,
    value: String,
) {
    if (!launchInFlight.value && active.value) {
        action(value)
    }
}

/**
 * Adds a creating flag to the forwardCheck gate. The callback runs only when nothing is in flight,
 * nothing is being created and the host is active.
 */
private fun forwardIfIdle(
    creating: Boolean,
    permitted: () -> Unit,
    launchInFlight: MutableState<Boolean>,
    active: State<Boolean>,
) {
    if (!launchInFlight.value && !creating && active.value) {
        permitted()
    }
}
