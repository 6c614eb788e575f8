/*
 * Drives the capture of one calibration step at a time for a single program scope, turning the
 * sessions of a RealCaptureFeature into a StateFlow of State that runs from Idle through Ready,
 * Starting, Recording and Stopping to DeliveryPending, StoppedPersistenceFailure or Terminal, and
 * then back to Idle or Ready. Each public operation holds the lock only briefly: it checks the
 * state, bumps the operation counter and stores a Ticket in inFlight. It then calls the feature
 * without the lock and publishes the next state only if its ticket is still current. Scope resets
 * and feature revocation bump epoch and operation, so late results of older tickets are dropped.
 * Delivery results come back as Outcome, either returned from stop, retry and observe or pushed by
 * the background watcher, and recover rebuilds the state from whatever a rebound feature's session
 * shows.
 */
package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.core.capture.CaptureAdvanceOutcome
import com.renrerel.aigym.core.capture.CaptureContext
import com.renrerel.aigym.core.capture.CaptureMode
import com.renrerel.aigym.core.capture.CapturePhase
import com.renrerel.aigym.core.capture.CapturePurpose
import com.renrerel.aigym.core.capture.CaptureSessionFrozen
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.CaptureStartRequest
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.network.RawExerciseType
import com.renrerel.aigym.core.network.RawSetOrigin
import com.renrerel.aigym.core.network.RawSetUploadMetadata
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.home.context.CalibrationRead
import com.renrerel.aigym.feature.home.context.CalibrationStepRead
import com.renrerel.aigym.feature.program.ProgramScope

import java.math.RoundingMode
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Suppress("TooManyFunctions")
class LegacyCalibrationCaptureStore : ScopeInvalidator {
    /**
     * Guards every field below and every write to mutableState; the suspending feature calls such
     * as start, stop and retry run outside it, so the lock is never held across a suspension.
     */
    private val lock = Any()
    private val mutableState = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = mutableState.asStateFlow()

    private var scope: ProgramScope? = null
    /**
     * Bumped only by reset and featureRevoked; a Ticket or a recovery that carries an older epoch
     * is stale.
     */
    private var epoch = 0L
    /**
     * Bumped by prepare, restoreRetainedReady, release, record, stop, retry, cancel, resets and
     * revocation, so a ticket goes stale once any of these has run. Example: record takes 7,
     * featureRevoked runs meanwhile and makes it 8, and record's later publish is refused.
     */
    private var operation = 0L
    /**
     * The capture feature bound to this scope: set by record after acquisition and by recover,
     * cleared on reset and revocation, and compared with tickets by identity.
     */
    private var feature: RealCaptureFeature? = null
    /**
     * Ticket of the one operation running outside the lock; while it is non-null, stop, retry,
     * cancel, recover and observe refuse to start and prepare treats the store as busy.
     */
    private var inFlight: Ticket? = null
    /**
     * Set by attachBackgroundPublisher; without both this and publisher, watchLocked launches no
     * watcher.
     */
    private var publisherScope: CoroutineScope? = null
    private var publisher: (suspend (ProgramScope, Outcome) -> Unit)? = null
    /**
     * The feature the watcher was set up for, recorded even when no watcher job could be launched.
     */
    private var watched: RealCaptureFeature? = null
    private var watcher: Job? = null

    /**
     * Only read when the bound feature changes, so it must be attached before a feature is bound
     * for deliveries to be pushed to it.
     */
    fun attachBackgroundPublisher(
        scope: CoroutineScope,
        publish: suspend (ProgramScope, Outcome) -> Unit,
    ) = synchronized(lock) {
        publisherScope = scope
        publisher = publish
    }

    /**
     * Launches one collector per bound feature that calls observe on each session-state emission
     * and forwards any outcome other than None. Because watched is recorded before the publisher
     * check, a repeat call with the same feature returns early whether or not a job was launched.
     */
    private fun watchLocked(expected: ProgramScope, real: RealCaptureFeature) {
        if (watched === real) return
        watcher?.cancel()
        watched = real
        val watchScope = publisherScope ?: return
        val publish = publisher ?: return
        // Publishes outcomes of deliveries that settle while nobody is waiting on them.
        watcher = watchScope.launch {
            // observe rechecks scope, feature identity and inFlight under the lock, so an emission
            // that arrives while an operation holds a ticket yields None.
            real.state.collect {
                val outcome = observe(expected, real)
                if (outcome != Outcome.None) publish(expected, outcome)
            }
        }
    }

    /**
     * Called under the lock by reset and featureRevoked before the feature is dropped.
     */
    private fun unwatchLocked() {
        watcher?.cancel()
        watcher = null
        watched = null
    }

    /**
     * A demo scope makes require throw IllegalArgumentException; configuring the same scope again
     * keeps the current state, while any other scope resets it.
     */
    fun configure(next: ProgramScope) = synchronized(lock) {
        require(!next.isDemo)
        if (scope != next) reset(next)
    }

    /**
     * Drops the scope and the bound feature and returns to Idle.
     */
    fun invalidate() = synchronized(lock) { reset(null) }

    /**
     * Resets when no scope is set or when the scope belongs to another session generation; a
     * matching generation keeps everything.
     */
    override fun invalidateForSessionGeneration(generation: Long) = synchronized(lock) {
        if (scope == null || scope?.generation != generation) reset(null)
    }

    /**
     * Returns the bound feature only while the scope matches and the feature still reports itself
     * current for the same account, athlete and generation; otherwise null.
     */
    fun featureFor(expected: ProgramScope): RealCaptureFeature? = synchronized(lock) {
        feature?.takeIf { scope == expected && matchesScope(it, expected) }
    }

    /**
     * True while a step's attempt is starting, recording or waiting on delivery for this scope;
     * Idle, Ready and Failed do not count.
     */
    fun ownsStep(expected: ProgramScope): Boolean = synchronized(lock) {
        scope == expected && when (mutableState.value) {
            is State.Starting,
            is State.Recording,
            is State.Stopping,
            is State.DeliveryPending,
            is State.StoppedPersistenceFailure,
            is State.Terminal,
            -> true
            is State.Idle,
            is State.Ready,
            is State.Failed,
            -> false
        }
    }

    /**
     * Handles loss of the bound feature. A revocation for another scope or another feature
     * instance is a no-op; otherwise every held ticket is voided by bumping epoch and operation.
     */
    fun featureRevoked(expected: ProgramScope, revoked: RealCaptureFeature) {
        synchronized(lock) {
            if (scope != expected || feature !== revoked) return
            val previous = mutableState.value
            unwatchLocked()
            feature = null
            inFlight = null
            epoch += 1
            operation += 1
            // Starting returns to Ready silently, and Recording becomes a Failed that retains
            // Ready so restoreRetainedReady can offer the step again. Ready is kept, and every
            // other state, Failed included, drops to Idle.
            mutableState.value = when (previous) {
                is State.Starting -> State.Ready(
                    expected,
                    previous.attempt.calibration,
                    previous.attempt.step,
                )
                is State.Recording -> State.Failed(
                    expected,
                    State.Ready(
                        expected,
                        previous.attempt.calibration,
                        previous.attempt.step,
                    ),
                    "Запись прервана: доступ к датчикам изменился. Повторите ступень.",
                )
                is State.Ready -> previous
                else -> State.Idle
            }
        }
    }

    /**
     * Selects a step for recording and moves to Ready. Refused while busy, for a demo or foreign
     * scope, for a calibration without an id or in state COMPLETED, when the step is not the
     * single entry with its ordinal in calibration.steps or differs from it, and when its state is
     * ELIGIBLE.
     */
    fun prepare(
        expected: ProgramScope,
        calibration: CalibrationRead,
        step: CalibrationStepRead,
    ): Boolean = synchronized(lock) {
        if (scope != expected || expected.isDemo || busy() ||
            calibration.id == null || calibration.state == "COMPLETED"
        ) return false
        // singleOrNull yields null when two steps share the ordinal, which also refuses the step.
        val current = calibration.steps.singleOrNull { it.ordinal == step.ordinal }
        if (current != step || step.state == "ELIGIBLE") return false
        operation += 1
        inFlight = null
        mutableState.value = State.Ready(expected, calibration, step)
        true
    }

    /**
     * Returns to the Ready that a Failed state retains, as after a revoked recording or a failed
     * start; a Failed that retains Idle or an attempt state gives false.
     */
    fun restoreRetainedReady(expected: ProgramScope): Boolean = synchronized(lock) {
        val failed = mutableState.value as? State.Failed ?: return false
        val ready = failed.retained as? State.Ready ?: return false
        if (scope != expected || failed.scope != expected || ready.scope != expected) return false
        operation += 1
        inFlight = null
        mutableState.value = ready
        true
    }

    /**
     * Clears a selected step. Allowed from Ready or from a Failed that holds no attempt; any other
     * state, or another scope, is left untouched.
     */
    fun release(expected: ProgramScope): Unit = synchronized(lock) {
        val current = mutableState.value
        val allowed = current is State.Ready ||
            current is State.Failed && attemptOf(current) == null
        if (scope != expected || !allowed) return
        operation += 1
        inFlight = null
        mutableState.value = State.Idle
    }

    /**
     * Starts a capture for the Ready step in two phases. First it reserves a Starting state with
     * fresh ids and a ticket whose feature is null and whose reservedFeature is the feature bound
     * now. After acquire it binds the acquired feature under the same epoch and operation, swaps
     * in a ticket that carries the real kit id, and calls start. Returns true only when Recording
     * is published.
     */
    suspend fun record(
        expected: ProgramScope,
        acquire: suspend () -> RealCaptureFeature?,
    ): Boolean {
        val ready: Pair<Ticket, State.Ready> = synchronized(lock) {
            val current = (mutableState.value as? State.Ready)
                ?.takeIf { it.scope == expected && scope == expected }
                ?: return false
            // The kit id stays zero until the sensors are acquired.
            val attempt = Attempt(
                current.calibration,
                current.step,
                UUID.randomUUID(),
                UUID.randomUUID(),
                UUID(0, 0),
                UUID.randomUUID(),
            )
            operation += 1
            // With feature null, currentLocked would fail for this ticket;
            // reservationCurrentLocked only asks that the bound feature is still the one seen
            // here.
            val value = Ticket(expected, epoch, operation, attempt, null, feature)
            inFlight = value
            mutableState.value = State.Starting(expected, attempt)
            Pair(value, current)
        }
        val (reservation, reservationReady) = ready
        // Exceptions from acquire other than cancellation count as missing sensors; cancellation
        // puts Ready back before it is rethrown.
        val acquired = try {
            acquire()
        } catch (e: CancellationException) {
            restoreReady(reservation, reservationReady)
            throw e
        } catch (e: Exception) {
            null
        }
        if (acquired == null) return fail(
            reservation,
            reservationReady,
            "Подключите датчики L и R, чтобы записать ступень",
        )
        // A reservation voided during acquire, by reset or revocation, is left as it is: release
        // finds it stale and only returns false.
        if (!reservationCurrent(reservation)) return release(reservation, false)
        if (!matchesScope(acquired, expected)) {
            return fail(reservation, reservationReady, "Подключите датчики L и R, чтобы записать ступень")
        }
        // The sensors must report all required streams and be owned in REAL mode before their kit
        // id is taken.
        val readiness = acquired.readiness.value
        if (readiness == null || !readiness.hasRequiredStreams ||
            readiness.authority.owner.mode != CaptureMode.REAL
        ) {
            return fail(reservation, reservationReady, "Подключите датчики L и R, чтобы записать ступень")
        }
        val attempt = reservation.attempt.copy(kitId = readiness.authority.kitId)
        // The swap keeps epoch and operation, so the new ticket passes the counter checks while
        // the reservation no longer does, because its attempt stops matching the Starting state.
        val ticket = synchronized(lock) {
            if (!reservationCurrentLocked(reservation)) return@synchronized null
            feature = acquired
            watchLocked(expected, acquired)
            Ticket(expected, epoch, operation, attempt, acquired).also {
                inFlight = it
                mutableState.value = State.Starting(expected, attempt)
            }
        } ?: return false

        return try {
            if (!current(ticket) || !matchesScope(acquired, expected)) {
                return release(ticket, false)
            }
            // Ids are passed as UUIDs; a calibration or prescription id that is not a UUID throws,
            // as does a load with more than two decimals in metadata. Either case ends in the
            // catch below as a start failure, like an error from start itself.
            acquired.start(
                CaptureStartRequest(
                    CapturePurpose.CALIBRATION_STEP,
                    UUID.fromString(requireNotNull(attempt.calibration.id)),
                    UUID.fromString(attempt.step.prescriptionId),
                    attempt.step.setOrdinal,
                    attempt.clientCaptureId,
                    metadata(expected, attempt),
                    null,
                    attempt.advanceKey,
                ),
            )
            // publish gives false when the ticket went stale during start, and that value is what
            // record returns.
            publish(ticket, State.Recording(expected, attempt))
        } catch (e: CancellationException) {
            // Cancellation after acquisition restores Ready through the full ticket instead of the
            // reservation.
            restoreReady(ticket, reservationReady)
            throw e
        } catch (e: Exception) {
            fail(ticket, reservationReady, "Не удалось начать запись")
        }
    }

    /**
     * Stops the Recording attempt and follows its delivery. Returns observe's Captured or
     * RefreshManagement when the delivery is already finalized; otherwise it returns None with the
     * attempt left as DeliveryPending or StoppedPersistenceFailure.
     */
    suspend fun stop(expected: ProgramScope): Outcome {
        val ticket = synchronized(lock) {
            if (inFlight != null) {
                return Outcome.None
            }
            val current = (mutableState.value as? State.Recording)
                ?.takeIf { it.scope == expected }
                ?: return Outcome.None
            val acquired = feature ?: return Outcome.None
            operation += 1
            Ticket(expected, epoch, operation, current.attempt, acquired)
                .also {
                    inFlight = it
                    mutableState.value = State.Stopping(expected, current.attempt)
                }
        }
        val acquired = requireNotNull(ticket.feature)
        val context = try {
            if (!current(ticket) || !matchesScope(acquired, expected)) {
                return release(ticket, Outcome.None)
            }
            // The feature must still be recording this exact attempt; otherwise error or require
            // throws, and the catch below files the attempt as stopped.
            val recording = acquired.state.value as? CaptureSessionState.Recording
                ?: error("No recording")
            require(matches(recording.frozen, expected, ticket.attempt))
            acquired.stop()
        } catch (e: CancellationException) {
            // A cancelled stop counts as handed off: the attempt waits as DeliveryPending for
            // retry or the watcher.
            publish(ticket, State.DeliveryPending(expected, ticket.attempt))
            throw e
        } catch (e: Exception) {
            // stopped chooses StoppedPersistenceFailure or DeliveryPending from the feature's own
            // session state.
            stopped(ticket)
            return Outcome.None
        }
        return try {
            if (!current(ticket)) return release(ticket, Outcome.None)
            // A missing or foreign context from stop cannot be tied to this attempt, so its
            // delivery is left pending.
            if (context == null || !matches(context, expected, ticket.attempt)) {
                stopped(ticket)
                return Outcome.None
            }
            finish(ticket)
            // A capture already delivered sends no further state for the watcher, so it is
            // observed here once finish has released the ticket.
            observe(expected, acquired)
        } catch (e: CancellationException) {
            publish(ticket, State.DeliveryPending(expected, ticket.attempt))
            throw e
        } catch (e: Exception) {
            stopped(ticket)
            Outcome.None
        }
    }

    /**
     * Pushes a stopped attempt through delivery again, starting from DeliveryPending or
     * StoppedPersistenceFailure. The state keeps showing that attempt while the ticket is held,
     * and it ends as Terminal, as Idle with RefreshManagement or Captured, or as DeliveryPending
     * again.
     */
    suspend fun retry(expected: ProgramScope): Outcome {
        val ticket = synchronized(lock) {
            if (inFlight != null) {
                return Outcome.None
            }
            val attemptToRetry = when (val value = mutableState.value) {
                is State.DeliveryPending -> value.attempt.takeIf { value.scope == expected }
                is State.StoppedPersistenceFailure -> value.attempt.takeIf { value.scope == expected }
                else -> null
            } ?: return Outcome.None
            val acquired = feature ?: return Outcome.None
            operation += 1
            Ticket(expected, epoch, operation, attemptToRetry, acquired)
                .also { inFlight = it }
        }
        val acquired = requireNotNull(ticket.feature)
        return try {
            if (!current(ticket) || !matchesScope(acquired, expected)) {
                return release(ticket, Outcome.None)
            }
            val terminal = acquired.state.value
            // A failed stop or persistence is first recovered on the feature, and the ticket is
            // rechecked because that call suspends.
            if (terminal is CaptureSessionState.StopFailed ||
                terminal is CaptureSessionState.PersistenceFailed
            ) {
                acquired.recoverStoppedFailure()
                if (!current(ticket) || !matchesScope(acquired, expected)) {
                    return release(ticket, Outcome.None)
                }
            }
            // No snapshot for the client set id leaves nothing to retry; release then only clears
            // inFlight, because the state is neither Starting nor Stopping.
            val snapshot = acquired.legacyCalibrationSnapshot(ticket.attempt.clientSetId.toString())
                ?: return release(ticket, Outcome.None)
            if (!current(ticket) || !matches(snapshot.context, expected, ticket.attempt)) {
                return release(ticket, Outcome.None)
            }
            // TERMINAL_ATTENTION ends retrying: Terminal keeps the attempt visible and the call
            // returns None.
            if (snapshot.phase == CapturePhase.TERMINAL_ATTENTION) {
                return publish(ticket, State.Terminal(expected, ticket.attempt))
                    .let { Outcome.None }
            }
            // A delivery that is already finalized has no advance outcome here, so the store goes
            // Idle and returns RefreshManagement instead of Captured.
            if (snapshot.phase == CapturePhase.FINALIZED) {
                return if (publish(ticket, State.Idle)) {
                    Outcome.RefreshManagement
                } else {
                    Outcome.None
                }
            }
            // The snapshot is read again after retry; only FINALIZED with a matching context gives
            // a result, and anything else parks the attempt as DeliveryPending.
            val outcome = acquired.retry(snapshot)
            val settled = acquired.legacyCalibrationSnapshot(ticket.attempt.clientSetId.toString())
            if (settled == null || !matches(settled.context, expected, ticket.attempt) ||
                settled.phase != CapturePhase.FINALIZED
            ) {
                return pending(ticket)
            }
            val result = captured(
                outcome,
                ticket.attempt,
                requireNotNull(settled.acceptedSetId),
            )
            // The result is returned only if the ticket is still current when Idle is published.
            if (current(ticket) && matchesScope(acquired, expected) &&
                publish(ticket, State.Idle)
            ) {
                result
            } else {
                Outcome.None
            }
        } catch (e: CancellationException) {
            // On failure, release keeps the DeliveryPending or StoppedPersistenceFailure state as
            // shown and only frees inFlight.
            release(ticket, Outcome.None)
            throw e
        } catch (e: Exception) {
            release(ticket, Outcome.None)
        }
    }

    /**
     * Abandons the Recording attempt and returns to Ready for the same step, giving true only when
     * Ready is published. The state stays Recording while the ticket is held.
     */
    suspend fun cancel(expected: ProgramScope): Boolean {
        val ticket = synchronized(lock) {
            if (inFlight != null) {
                return false
            }
            val current = (mutableState.value as? State.Recording)
                ?.takeIf { it.scope == expected }
                ?: return false
            val acquired = feature ?: return false
            operation += 1
            Ticket(expected, epoch, operation, current.attempt, acquired)
                .also { inFlight = it }
        }
        val acquired = requireNotNull(ticket.feature)
        try {
            if (!current(ticket) || !matchesScope(acquired, expected)) {
                return release(ticket, false)
            }
            val recording = acquired.state.value as? CaptureSessionState.Recording
                ?: return release(ticket, false)
            if (!matches(recording.frozen, expected, ticket.attempt) ||
                !current(ticket)
            ) {
                return release(ticket, false)
            }
            // A failure of cancelActive falls through to the fallback below, which tries to
            // discard a locally stopped capture instead.
            acquired.cancelActive()
            return publish(
                ticket,
                State.Ready(expected, ticket.attempt.calibration, ticket.attempt.step),
            )
        } catch (e: CancellationException) {
            release(ticket, false)
            throw e
        } catch (e: Exception) {
            // Falls back to dismissing a locally stopped capture below.
        }
        return try {
            // If nothing could be dismissed, the attempt is filed as stopped and the result is
            // false.
            if (acquired.dismissLocalStoppedFailure()) {
                publish(
                    ticket,
                    State.Ready(expected, ticket.attempt.calibration, ticket.attempt.step),
                )
            } else {
                stopped(ticket)
                false
            }
        } catch (e: CancellationException) {
            release(ticket, false)
            throw e
        } catch (e: Exception) {
            release(ticket, false)
        }
    }

    /**
     * Rebuilds the state after a feature is bound again, from the session the feature shows or,
     * when that is Idle, from a pending delivery it holds for this calibration. It binds real and
     * its watcher first; every later write is gated by recoveryCurrentLocked, so a reset, a
     * revocation or an operation holding a ticket during the suspending reads prevails.
     */
    suspend fun recover(
        expected: ProgramScope,
        calibration: CalibrationRead,
        real: RealCaptureFeature,
    ): Outcome {
        val recoveryEpoch = synchronized(lock) {
            if (expected.isDemo || scope != expected || inFlight != null || !matchesScope(real, expected)) {
                return Outcome.None
            }
            feature = real
            watchLocked(expected, real)
            // Only the epoch is remembered, so operations that finish before the write do not void
            // the recovery.
            epoch
        }
        return try {
            val visible = real.state.value
            // States that carry a frozen snapshot are recovered only when the store already shows
            // an attempt with the same client set id, since the advance key comes from it; context
            // states rebuild the whole attempt from the delivery context.
            val remembered = when (visible) {
                CaptureSessionState.Idle -> null
                is CaptureSessionState.Recording -> attemptFrom(calibration, visible.frozen, expected)
                is CaptureSessionState.Stopping -> attemptFrom(calibration, visible.frozen, expected)
                is CaptureSessionState.StopFailed -> attemptFrom(calibration, visible.frozen, expected)
                is CaptureSessionState.Delivering -> attemptFrom(calibration, visible.context, expected)
                is CaptureSessionState.DeliveryFailed -> attemptFrom(calibration, visible.context, expected)
                is CaptureSessionState.PersistenceFailed -> attemptFrom(calibration, visible.context, expected)
                // A delivery whose calibration the shown one already holds, as the step accepted
                // before this one, needs no refresh.
                is CaptureSessionState.Delivered ->
                    if (attemptFrom(calibration, visible.context, expected) == null ||
                        (visible.outcome as? CaptureAdvanceOutcome.Calibration)?.value
                            ?.let { it.revision <= calibration.revision } == true
                    ) {
                        return Outcome.None
                    } else {
                        // Example: shown revision 4 and delivered revision 5 land here and give
                        // RefreshManagement, while revision 4 or lower returns None above; an
                        // outcome that is not Calibration, or that has no value, also lands here.
                        return if (recoveryCurrent(expected, recoveryEpoch, real)) Outcome.RefreshManagement else Outcome.None
                    }
            }
            if (remembered != null) {
                return publishRecovered(expected, recoveryEpoch, real, remembered, visible)
            }
            // An Idle session is checked for a pending delivery of this calibration; a null
            // calibration id throws and ends in the Failed branch below.
            val snapshot = real.pendingLegacyCalibration(UUID.fromString(requireNotNull(calibration.id)))
                ?: return Outcome.None
            val attempt = attemptFrom(calibration, snapshot.context, expected) ?: return Outcome.None
            if (!recoveryCurrent(expected, recoveryEpoch, real)) return Outcome.None
            val next: State = when (snapshot.phase) {
                CapturePhase.TERMINAL_ATTENTION -> State.Terminal(expected, attempt)
                // A finalized pending delivery only needs RefreshManagement, and the state is not
                // changed.
                CapturePhase.FINALIZED -> return Outcome.RefreshManagement
                else -> State.DeliveryPending(expected, attempt)
            }
            synchronized(lock) {
                if (recoveryCurrentLocked(expected, recoveryEpoch, real)) {
                    mutableState.value = next
                }
            }
            Outcome.None
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failed retains Idle, so restoreRetainedReady refuses it while release accepts it.
            synchronized(lock) {
                if (recoveryCurrentLocked(expected, recoveryEpoch, real)) {
                    mutableState.value = State.Failed(
                        expected,
                        State.Idle,
                        "Не удалось проверить сохранённый подход",
                    )
                }
            }
            Outcome.None
        }
    }

    /**
     * Turns a finished delivery of the attempt on display into a result and clears the state to
     * Idle. Returns None while an operation holds a ticket, when real is not the bound feature, or
     * unless the session is Delivered with this attempt's context and its snapshot is FINALIZED.
     */
    suspend fun observe(
        expected: ProgramScope,
        real: RealCaptureFeature,
    ): Outcome {
        val attempt = synchronized(lock) {
            val exact = attemptOf(mutableState.value)?.takeIf {
                scope == expected && feature === real && inFlight == null
            } ?: return Outcome.None
            exact
        }
        val delivered = real.state.value as? CaptureSessionState.Delivered ?: return Outcome.None
        if (!matches(delivered.context, expected, attempt)) return Outcome.None
        return try {
            val snapshot = real.legacyCalibrationSnapshot(delivered.context.clientSetId)
                ?: return Outcome.None
            if (!matches(snapshot.context, expected, attempt) ||
                snapshot.phase != CapturePhase.FINALIZED
            ) {
                return Outcome.None
            }
            val captured = captured(delivered.outcome, attempt, requireNotNull(snapshot.acceptedSetId))
            // Rechecked after the suspending snapshot read, so an attempt replaced in the meantime
            // is not cleared. When the watcher and stop both get here, only the first one to clear
            // the state gets the result, since Idle carries no attempt.
            synchronized(lock) {
                if (scope != expected || feature !== real || inFlight != null ||
                    attemptOf(mutableState.value) != attempt
                ) {
                    return Outcome.None
                }
                mutableState.value = State.Idle
            }
            captured
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Outcome.None
        }
    }

    /**
     * Used by stop after a successful stop call: a feature in StopFailed or PersistenceFailed is
     * shown as StoppedPersistenceFailure and any other as DeliveryPending. Both clear inFlight,
     * which observe needs.
     */
    private fun finish(ticket: Ticket): Outcome {
        val acquired = requireNotNull(ticket.feature)
        if (!current(ticket) || !matchesScope(acquired, ticket.scope)) return release(ticket, Outcome.None)
        if (acquired.state.value is CaptureSessionState.StopFailed ||
            acquired.state.value is CaptureSessionState.PersistenceFailed
        ) {
            publish(ticket, State.StoppedPersistenceFailure(ticket.scope, ticket.attempt))
            return Outcome.None
        }
        return pending(ticket)
    }

    /**
     * Maps an advance outcome to Outcome. A Calibration outcome becomes Captured(read) only if its
     * read has the attempt's calibration id, a revision not below the attempt's, and exactly one
     * step for the prescription and set ordinal whose setId equals acceptedSetId. A Calibration
     * outcome with no value gives Captured(null); everything else gives RefreshManagement.
     */
    private fun captured(
        outcome: CaptureAdvanceOutcome,
        attempt: Attempt,
        acceptedSetId: UUID,
    ): Outcome {
        if (outcome !is CaptureAdvanceOutcome.Calibration) return Outcome.RefreshManagement
        val read = outcome.value ?: return Outcome.Captured(null)
        val declared = read.steps.singleOrNull {
            it.prescriptionId == attempt.step.prescriptionId &&
                it.setOrdinal == attempt.step.setOrdinal
        }?.setId?.let { raw -> runCatching { UUID.fromString(raw) }.getOrNull() }
        // Example: attempt revision 3 against read revision 2 gives RefreshManagement; a setId
        // that is not a UUID parses to null and also fails the comparison.
        return if (read.id != attempt.calibration.id ||
            read.revision < attempt.calibration.revision ||
            declared != acceptedSetId
        ) {
            Outcome.RefreshManagement
        } else {
            Outcome.Captured(read)
        }
    }

    /**
     * Upload metadata for the attempt, also used by matches as the expected value. The load is
     * scaled to two decimals with RoundingMode.UNNECESSARY, so 62.5 becomes 62.50 while 62.125
     * throws ArithmeticException.
     */
    private fun metadata(scope: ProgramScope, attempt: Attempt): RawSetUploadMetadata = RawSetUploadMetadata(
        exerciseType = RawExerciseType.BENCH_PRESS,
        weight = attempt.step.loadKg.setScale(2, RoundingMode.UNNECESSARY).toPlainString(),
        kitId = attempt.kitId.toString(),
        clientSetId = attempt.clientSetId.toString(),
        athleteId = scope.athleteId,
        prescriptionId = attempt.step.prescriptionId,
        trainingSessionId = attempt.calibration.trainingSessionId,
        vbtCalibrationId = attempt.calibration.id,
        setOrdinal = attempt.step.setOrdinal,
        setOrigin = RawSetOrigin.PRESCRIBED,
    )

    /**
     * A feature belongs to the scope only while its isCurrent flag is set and its account, athlete
     * and session generation equal the scope's.
     */
    private fun matchesScope(real: RealCaptureFeature, scope: ProgramScope): Boolean =
        real.isCurrent.value &&
            real.scope.accountId == scope.accountId &&
            real.scope.athleteId == scope.athleteId &&
            real.scope.sessionGeneration == scope.generation

    /**
     * Checks a frozen recording snapshot against scope and attempt: REAL owner mode, the same
     * account, athlete and generation, the calibration-step purpose, and equal calibration id,
     * prescription id, ordinal, client capture id and client set id. Kit id and advance key are
     * not part of this check.
     */
    private fun matches(
        frozen: CaptureSessionFrozen,
        scope: ProgramScope,
        attempt: Attempt,
    ): Boolean = frozen.owner.mode == CaptureMode.REAL &&
        frozen.owner.canonicalAccountId == scope.accountId &&
        frozen.owner.canonicalAthleteId == scope.athleteId &&
        frozen.sessionGeneration == scope.generation &&
        frozen.purpose == CapturePurpose.CALIBRATION_STEP &&
        frozen.contextId.toString() == attempt.calibration.id &&
        frozen.prescriptionId.toString() == attempt.step.prescriptionId &&
        frozen.ordinal == attempt.step.setOrdinal &&
        frozen.clientCaptureId == attempt.clientCaptureId &&
        frozen.clientSetId == attempt.clientSetId.toString()

    /**
     * The stricter check for a delivery context: besides owner, purpose and ids, it needs no
     * expected revision and the attempt's advance key. Its upload metadata must equal
     * metadata(scope, attempt) once sensorCheckDegraded is copied over, so that is the only field
     * allowed to differ.
     */
    private fun matches(
        context: CaptureContext,
        scope: ProgramScope,
        attempt: Attempt,
    ): Boolean = context.owner.mode == CaptureMode.REAL &&
        context.owner.canonicalAccountId == scope.accountId &&
        context.owner.canonicalAthleteId == scope.athleteId &&
        context.purpose == CapturePurpose.CALIBRATION_STEP &&
        context.contextId.toString() == attempt.calibration.id &&
        context.prescriptionId.toString() == attempt.step.prescriptionId &&
        context.ordinal == attempt.step.setOrdinal &&
        context.clientCaptureId == attempt.clientCaptureId &&
        context.clientSetId == attempt.clientSetId.toString() &&
        context.expectedRevision == null &&
        context.advanceIdempotencyKey == attempt.advanceKey &&
        context.uploadMetadata.copy(
            sensorCheckDegraded = metadata(scope, attempt).sensorCheckDegraded,
        ) == metadata(scope, attempt)

    /**
     * Rebuilds an attempt from a delivery context: the step is the single one with the context's
     * prescription id and ordinal, kit and client set ids must parse as UUIDs, and an advance key
     * must exist. The result is kept only if matches accepts it, which also requires the uploaded
     * load and ids to agree with the step.
     */
    private fun attemptFrom(
        calibration: CalibrationRead,
        context: CaptureContext,
        expected: ProgramScope,
    ): Attempt? {
        val step = calibration.steps.singleOrNull {
            it.prescriptionId == context.prescriptionId.toString() &&
                it.setOrdinal == context.ordinal
        } ?: return null
        val kit = runCatching { UUID.fromString(context.uploadMetadata.kitId) }.getOrNull() ?: return null
        val clientSet = runCatching { UUID.fromString(context.clientSetId) }.getOrNull() ?: return null
        val advance = context.advanceIdempotencyKey ?: return null
        val attempt = Attempt(
            calibration = calibration,
            step = step,
            clientCaptureId = context.clientCaptureId,
            clientSetId = clientSet,
            kitId = kit,
            advanceKey = advance,
        )
        return attempt.takeIf { matches(context, expected, it) }
    }

    /**
     * A frozen snapshot holds no advance key, so one is taken from the attempt the store shows,
     * and only when that attempt's client set id equals the frozen one; otherwise null.
     */
    private fun attemptFrom(
        calibration: CalibrationRead,
        frozen: CaptureSessionFrozen,
        expected: ProgramScope,
    ): Attempt? {
        val step = calibration.steps.singleOrNull {
            it.prescriptionId == frozen.prescriptionId.toString() &&
                it.setOrdinal == frozen.ordinal
        } ?: return null
        val setId = runCatching { UUID.fromString(frozen.clientSetId) }.getOrNull() ?: return null
        val current = synchronized(lock) { attemptOf(mutableState.value) }
        if (current == null || current.clientSetId != setId) return null
        val attempt = Attempt(
            calibration = calibration,
            step = step,
            clientCaptureId = frozen.clientCaptureId,
            clientSetId = setId,
            kitId = frozen.kitId,
            advanceKey = current.advanceKey,
        )
        return attempt.takeIf { matches(frozen, expected, it) }
    }

    /**
     * Maps a recovered session to a store state: recording stays Recording, stopping and delivery
     * states become DeliveryPending, and stop or persistence failures become
     * StoppedPersistenceFailure. recover returns before calling this for Idle and Delivered.
     */
    private fun publishRecovered(
        expected: ProgramScope,
        recoveryEpoch: Long,
        real: RealCaptureFeature,
        attempt: Attempt,
        visible: CaptureSessionState,
    ): Outcome {
        val next = when (visible) {
            is CaptureSessionState.Recording -> State.Recording(expected, attempt)
            is CaptureSessionState.Stopping,
            is CaptureSessionState.Delivering,
            is CaptureSessionState.DeliveryFailed,
            -> State.DeliveryPending(expected, attempt)
            is CaptureSessionState.StopFailed,
            is CaptureSessionState.PersistenceFailed,
            -> State.StoppedPersistenceFailure(expected, attempt)
            CaptureSessionState.Idle -> return Outcome.None
            is CaptureSessionState.Delivered -> return Outcome.RefreshManagement
        }
        synchronized(lock) {
            if (recoveryCurrentLocked(expected, recoveryEpoch, real)) {
                mutableState.value = next
            }
        }
        return Outcome.None
    }

    private fun recoveryCurrent(
        expected: ProgramScope,
        recoveryEpoch: Long,
        real: RealCaptureFeature,
    ): Boolean = synchronized(lock) { recoveryCurrentLocked(expected, recoveryEpoch, real) }

    /**
     * A recovery may still write only if the scope, the bound feature, the feature's scope match
     * and the epoch are unchanged, and no operation holds a ticket.
     */
    private fun recoveryCurrentLocked(
        expected: ProgramScope,
        recoveryEpoch: Long,
        real: RealCaptureFeature,
    ): Boolean = scope == expected && feature === real &&
        matchesScope(real, expected) && epoch == recoveryEpoch && inFlight == null

    /**
     * Called under the lock. Bumping epoch and operation together makes every held ticket and
     * every running recovery stale; the watcher is stopped before the feature is dropped.
     */
    private fun reset(next: ProgramScope?) {
        unwatchLocked()
        scope = next
        feature = null
        epoch += 1
        operation += 1
        inFlight = null
        mutableState.value = State.Idle
    }

    /**
     * The same classification as ownsStep, without the scope check and counting any held ticket as
     * busy.
     */
    private fun busy(): Boolean {
        if (inFlight != null) return true
        return when (mutableState.value) {
            is State.Starting,
            is State.Recording,
            is State.Stopping,
            is State.DeliveryPending,
            is State.StoppedPersistenceFailure,
            is State.Terminal,
            -> true
            is State.Idle,
            is State.Ready,
            is State.Failed,
            -> false
        }
    }

    /**
     * Ends a failed start with a Failed that retains the Ready step, so restoreRetainedReady can
     * offer it again. A reservation ticket is checked against the reserved feature rather than the
     * acquired one. Always returns false, which record passes on.
     */
    private fun fail(
        ticket: Ticket,
        ready: State.Ready,
        message: String,
    ): Boolean {
        if (ticket.feature == null) {
            publishReservation(ticket, State.Failed(ticket.scope, ready, message))
        } else {
            publish(ticket, State.Failed(ticket.scope, ready, message))
        }
        return false
    }

    /**
     * Puts Ready back after cancellation, using the check that fits a reservation or a full
     * ticket.
     */
    private fun restoreReady(ticket: Ticket, ready: State.Ready) {
        val acquired = ticket.feature
        if (acquired == null) publishReservation(ticket, ready) else publish(ticket, ready)
    }

    /**
     * Files an attempt whose stop ended uncertainly, letting the feature's state choose between
     * StoppedPersistenceFailure and DeliveryPending; a ticket without a feature changes nothing.
     */
    private fun stopped(ticket: Ticket) {
        val acquired = ticket.feature ?: return
        publish(
            ticket,
            if (acquired.state.value is CaptureSessionState.StopFailed ||
                acquired.state.value is CaptureSessionState.PersistenceFailed
            ) {
                State.StoppedPersistenceFailure(ticket.scope, ticket.attempt)
            } else {
                State.DeliveryPending(ticket.scope, ticket.attempt)
            },
        )
    }

    private fun pending(ticket: Ticket): Outcome {
        publish(ticket, State.DeliveryPending(ticket.scope, ticket.attempt))
        return Outcome.None
    }

    /**
     * Commit point for full tickets: the state is written and inFlight cleared only while the
     * ticket is current; otherwise nothing changes and false is returned.
     */
    private fun publish(ticket: Ticket, next: State): Boolean = synchronized(lock) {
        if (!currentLocked(ticket)) {
            return false
        }
        mutableState.value = next
        inFlight = null
        true
    }

    /**
     * The same commit for a reservation ticket, whose feature is still null.
     */
    private fun publishReservation(ticket: Ticket, next: State): Boolean = synchronized(lock) {
        if (!reservationCurrentLocked(ticket)) {
            return false
        }
        mutableState.value = next
        inFlight = null
        true
    }

    /**
     * Abandons a ticket and returns value unchanged. Unlike publish, it only needs the feature to
     * be the bound one, not to still match its scope. Starting falls back to Ready and Stopping to
     * DeliveryPending, and other states stay as shown.
     */
    private fun <T> release(ticket: Ticket, value: T): T {
        synchronized(lock) {
            val valid = if (ticket.feature == null) {
                reservationCurrentLocked(ticket)
            } else {
                scopeCurrentLocked(ticket) && feature === ticket.feature
            }
            if (valid) {
                inFlight = null
                val current = mutableState.value
                if (current is State.Starting) {
                    mutableState.value = State.Ready(
                        ticket.scope,
                        current.attempt.calibration,
                        current.attempt.step,
                    )
                } else if (current is State.Stopping) {
                    mutableState.value = State.DeliveryPending(ticket.scope, current.attempt)
                }
            }
        }
        return value
    }

    private fun current(ticket: Ticket): Boolean = synchronized(lock) { currentLocked(ticket) }

    /**
     * A full ticket is current when scopeCurrentLocked holds, its feature is the bound one by
     * identity, and that feature still matches the scope.
     */
    private fun currentLocked(ticket: Ticket): Boolean {
        val acquired = ticket.feature
        return scopeCurrentLocked(ticket) && feature === acquired &&
            (acquired == null || matchesScope(acquired, ticket.scope))
    }

    private fun reservationCurrent(ticket: Ticket): Boolean = synchronized(lock) {
        reservationCurrentLocked(ticket)
    }

    private fun reservationCurrentLocked(ticket: Ticket): Boolean =
        scopeCurrentLocked(ticket) && feature === ticket.reservedFeature

    /**
     * Scope, epoch, operation, held ticket and displayed attempt must all agree. Ticket is a data
     * class, so inFlight == ticket compares by value, and the attempt check catches a state
     * rewritten to another attempt, as when record swaps its reservation for the full ticket.
     */
    private fun scopeCurrentLocked(ticket: Ticket): Boolean =
        scope == ticket.scope &&
            epoch == ticket.epoch &&
            operation == ticket.operation &&
            inFlight == ticket &&
            attemptOf(mutableState.value) == ticket.attempt

    /**
     * Failed reports the attempt of the state it retains, so a Failed over Ready or Idle has none.
     */
    private fun attemptOf(value: State): Attempt? = when (value) {
        is State.Starting -> value.attempt
        is State.Recording -> value.attempt
        is State.Stopping -> value.attempt
        is State.DeliveryPending -> value.attempt
        is State.StoppedPersistenceFailure -> value.attempt
        is State.Terminal -> value.attempt
        is State.Failed -> attemptOf(value.retained)
        State.Idle -> null
        is State.Ready -> null
    }

    /**
     * States published on state; every state except Idle carries the scope it was created for, and
     * the attempt states carry the Attempt that tickets are compared against.
     */
    sealed interface State {
        data object Idle : State

        data class Ready(
            val scope: ProgramScope,
            val calibration: CalibrationRead,
            val step: CalibrationStepRead,
        ) : State

        data class Starting(val scope: ProgramScope, val attempt: Attempt) : State

        data class Recording(val scope: ProgramScope, val attempt: Attempt) : State

        data class Stopping(val scope: ProgramScope, val attempt: Attempt) : State

        /**
         * Stopped, and waiting for the delivery to be finalized through retry, stop or the
         * watcher.
         */
        data class DeliveryPending(val scope: ProgramScope, val attempt: Attempt) : State

        data class StoppedPersistenceFailure(
            val scope: ProgramScope,
            val attempt: Attempt,
        ) : State

        data class Terminal(val scope: ProgramScope, val attempt: Attempt) : State

        /**
         * Keeps the state to return to, along with a message.
         */
        data class Failed(
            val scope: ProgramScope,
            val retained: State,
            val message: String,
        ) : State
    }

    /**
     * Identity of one capture attempt, made of the ids sent with start and compared by matches;
     * record draws a fresh clientCaptureId, clientSetId and advanceKey on each call.
     */
    data class Attempt(
        val calibration: CalibrationRead,
        val step: CalibrationStepRead,
        val clientCaptureId: UUID,
        val clientSetId: UUID,
        val kitId: UUID,
        val advanceKey: UUID,
    )

    /**
     * None means there is nothing to report. RefreshManagement is returned when a delivery is
     * finalized but its result cannot become Captured for the attempt, and Captured carries the
     * returned calibration read, or null when the outcome had none.
     */
    sealed interface Outcome {
        data object None : Outcome

        data object RefreshManagement : Outcome

        data class Captured(val calibration: CalibrationRead?) : Outcome
    }

    /**
     * Records what an operation saw when it began: the counters, the attempt and the feature.
     * reservedFeature defaults to feature and differs only for record's reservation, where feature
     * is null.
     */
    private data class Ticket(
        val scope: ProgramScope,
        val epoch: Long,
        val operation: Long,
        val attempt: Attempt,
        val feature: RealCaptureFeature?,
        val reservedFeature: RealCaptureFeature? = feature,
    )

    private companion object {
        const val NOT_READY = "Подключите датчики L и R, чтобы записать ступень"
    }
}
