/*
 * Drives one direct-calibration step recording through a lock-guarded state machine exposed as a
 * StateFlow: Ready, then Starting, Recording and Stopping, then a delivery or failure state, and
 * back to Idle once a finalized snapshot confirms the accepted set. Each suspending operation
 * (record, stop, retry, cancel) first reserves a Ticket under the lock, which bumps the operation
 * counter and sets inFlight. It then calls the capture feature outside the lock and publishes its
 * result only if that ticket is still current. reset and feature revocation bump the epoch, so
 * every older ticket and recovery pass loses the right to write. recover and observe rebuild or
 * complete an attempt from the feature's own state, and a watcher on the attached publisher scope
 * calls observe on each feature state change, so attachBackgroundPublisher has to run before a
 * feature is watched.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.core.capture.CaptureAdvanceOutcome
import com.renrerel.aigym.core.capture.CaptureContext
import com.renrerel.aigym.core.capture.CaptureMode
import com.renrerel.aigym.core.capture.CapturePhase
import com.renrerel.aigym.core.capture.CapturePurpose
import com.renrerel.aigym.core.capture.CaptureSessionFrozen
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.CaptureSnapshot
import com.renrerel.aigym.core.capture.CaptureStartRequest
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.network.RawExerciseType
import com.renrerel.aigym.core.network.RawSetUploadMetadata
import com.renrerel.aigym.core.session.ScopeInvalidator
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

/** Direct-calibration recorder lifecycle and recovery. */
class DirectCalibrationCaptureStore : ScopeInvalidator {
    /**
     * Guards every mutable field below; suspending feature calls are always made outside it, and
     * results are written back only after re-checking a ticket or epoch under it.
     */
    private val lock = Any()
    /**
     * Written only while holding the lock; readers see it through the read-only state flow.
     */
    private val mutableState = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = mutableState.asStateFlow()
    /**
     * The program scope the store is configured for; every public entry point compares its
     * argument against it before acting.
     */
    private var scope: ProgramScope? = null
    /**
     * The capture feature bound by record or recover; tickets compare against it by identity, so
     * swapping it invalidates any operation started with the old one.
     */
    private var feature: RealCaptureFeature? = null
    /**
     * Bumped by reset and featureRevoked; tickets and recover passes carry the value they saw, and
     * a mismatch means the scope or feature changed under them.
     */
    private var epoch: Long = 0
    /**
     * Bumped for every new ticket and for direct state changes such as prepare and
     * restoreRetainedReady, so at most the latest ticket can pass scopeCurrentLocked.
     */
    private var operation: Long = 0
    /**
     * The single operation allowed to run; stop, retry, cancel and recover refuse to start while
     * it is set, and observe ignores deliveries while it is set.
     */
    private var inFlight: Ticket? = null
    // The delivered capture a recovery already asked to refresh for. The refresh shows the run
    // screen again, and its recovery must not ask for the same capture once more.
    private var refreshedCapture: UUID? = null
    /**
     * Coroutine scope and callback used to launch observe outside a caller's operation and to hand
     * any non-None Recovery to the rest of the app.
     */
    private var publisherScope: CoroutineScope? = null
    private var publisher: (suspend (ProgramScope, Recovery) -> Unit)? = null
    /**
     * The collector job for the feature in watched; it is replaced only when a different feature
     * instance is watched.
     */
    private var watcher: Job? = null
    private var watched: RealCaptureFeature? = null

    /**
     * Must be called before the store binds a feature; watchLocked and observeAgain silently do
     * nothing while these are unset.
     */
    fun attachBackgroundPublisher(
        scope: CoroutineScope,
        publish: suspend (ProgramScope, Recovery) -> Unit,
    ) {
        synchronized(lock) {
            publisherScope = scope
            publisher = publish
        }
    }

    /**
     * Every state except Idle carries the scope it was produced for; the states from Starting to
     * Terminal also carry the Attempt that tickets and observe compare against.
     */
    sealed interface State {
        data object Idle : State
        data class Ready(
            val scope: ProgramScope,
            val run: DirectCalibrationRead,
            val step: DirectCalibrationStepRead,
        ) : State
        data class Starting(val scope: ProgramScope, val attempt: Attempt) : State
        data class Recording(val scope: ProgramScope, val attempt: Attempt) : State
        data class Stopping(val scope: ProgramScope, val attempt: Attempt) : State
        /**
         * The capture stopped and its delivery is unresolved; retry or observe moves it on.
         */
        data class DeliveryPending(val scope: ProgramScope, val attempt: Attempt) : State
        /**
         * The feature reported StopFailed or PersistenceFailed after stopping; retry first asks
         * the feature to recover that failure.
         */
        data class StoppedPersistenceFailure(val scope: ProgramScope, val attempt: Attempt) : State
        /**
         * A pending snapshot reached TERMINAL_ATTENTION; no operation in this store leaves this
         * state except reset or revocation.
         */
        data class Terminal(val scope: ProgramScope, val attempt: Attempt) : State
        /**
         * Holds the state to return to (a Ready step, or Idle after a failed recover) with a
         * user-facing message; attemptOf looks through it into retained.
         */
        data class Failed(
            val scope: ProgramScope,
            val retained: State,
            val message: String,
        ) : State
    }

    /**
     * Identifies one recording try of one step: the run and step it belongs to, fresh client
     * capture and set ids, and the sensor kit taken from the readiness authority when the feature
     * is acquired.
     */
    data class Attempt(
        val run: DirectCalibrationRead,
        val step: DirectCalibrationStepRead,
        val clientCaptureId: UUID,
        val clientSetId: UUID,
        val kitId: UUID,
    )

    /**
     * What a recover or observe pass asks the caller to do: show the accepted run, reload
     * management data, or nothing.
     */
    sealed interface Recovery {
        data class Captured(val run: DirectCalibrationRead) : Recovery
        data object RefreshManagement : Recovery
        data object None : Recovery
    }

    /**
     * Demo scopes are rejected with IllegalArgumentException; configuring the same scope again
     * keeps the current state and feature.
     */
    fun configure(next: ProgramScope) {
        synchronized(lock) {
            require(!next.isDemo)
            if (scope != next) reset(next)
        }
    }

    /**
     * Returns the bound feature only while the scope matches and the feature still reports itself
     * current for that account, athlete and generation.
     */
    fun featureFor(expected: ProgramScope): RealCaptureFeature? = synchronized(lock) {
        feature?.takeIf { scope == expected && matchesScope(it, expected) }
    }

    /**
     * True while an operation is in flight or any attempt-carrying state is shown for this scope.
     */
    fun isBusy(expected: ProgramScope): Boolean = synchronized(lock) {
        scope == expected && busy()
    }

    /**
     * Lets the user dismiss a start failure and get the same step back; it succeeds only when the
     * Failed state retains a Ready and every scope involved equals expected.
     */
    fun restoreRetainedReady(expected: ProgramScope): Boolean = synchronized(lock) {
        val value = mutableState.value as? State.Failed ?: return@synchronized false
        val retained = value.retained as? State.Ready ?: return@synchronized false
        if (scope != expected || value.scope != expected || retained.scope != expected) {
            return@synchronized false
        }
        // Invalidates any ticket still waiting, so a late publish cannot overwrite the restored
        // Ready.
        operation++
        inFlight = null
        mutableState.value = retained
        true
    }

    fun invalidate() {
        synchronized(lock) { reset(null) }
    }

    /**
     * Resets whenever the configured scope's generation differs from the new one, including when
     * no scope is configured.
     */
    override fun invalidateForSessionGeneration(generation: Long) {
        synchronized(lock) {
            if (scope?.generation != generation) reset(null)
        }
    }

    /**
     * Drops the revoked feature and maps the visible state: a not-yet-started attempt returns to
     * Ready, an active recording becomes a Failed that retains Ready, Ready is kept and every
     * other state falls back to Idle. Calls for another scope or another feature instance are
     * ignored.
     */
    fun featureRevoked(expected: ProgramScope, revoked: RealCaptureFeature) {
        synchronized(lock) {
            if (scope != expected || feature != revoked) return
            val retained = mutableState.value
            unwatchLocked()
            feature = null
            inFlight = null
            // Bumping both counters makes every outstanding ticket and recover pass stale, so none
            // of them can write after the feature is gone.
            epoch++
            operation++
            mutableState.value = when (retained) {
                is State.Ready -> retained
                is State.Starting ->
                    State.Ready(expected, retained.attempt.run, retained.attempt.step)
                is State.Recording -> State.Failed(
                    scope = expected,
                    retained = State.Ready(
                        expected,
                        retained.attempt.run,
                        retained.attempt.step,
                    ),
                    message = "Запись прервана: доступ к датчикам изменился. Повторите ступень.",
                )
                else -> State.Idle
            }
        }
    }

    /**
     * Shows a step as recordable only when the store is idle for this scope, the run is persisted
     * and PENDING, the step is the run's first PENDING step, and no step is UNAVAILABLE.
     */
    fun prepare(
        expected: ProgramScope,
        run: DirectCalibrationRead,
        step: DirectCalibrationStepRead,
    ): Boolean = synchronized(lock) {
        if (scope != expected || expected.isDemo || busy() ||
            run.id == null || run.state != "PENDING"
        ) return@synchronized false
        // Example: with steps 1 DONE, 2 PENDING and 3 PENDING, only ordinal 2 is accepted; asking
        // for 3 returns false.
        val current = run.steps.firstOrNull { it.state == "PENDING" }
            ?: return@synchronized false
        if (current.ordinal != step.ordinal) return@synchronized false
        if (run.steps.any { it.state == "UNAVAILABLE" }) return@synchronized false
        operation++
        inFlight = null
        mutableState.value = State.Ready(expected, run, step)
        true
    }

    /**
     * Returns true only once the feature has started capturing and the Recording state is
     * published; every failure path returns false after moving the state to Failed or back to
     * Ready.
     */
    suspend fun record(
        expected: ProgramScope,
        acquire: suspend () -> RealCaptureFeature?,
    ): Boolean {
        // Reservation phase: fresh capture and set ids are drawn here and the state becomes
        // Starting before the feature is acquired, so a second record call sees a non-Ready state
        // and returns false.
        val reservation = synchronized(lock) {
            val ready = mutableState.value as? State.Ready ?: return false
            if (ready.scope != expected || scope != expected) return false
            val attempt = Attempt(
                ready.run,
                ready.step,
                UUID.randomUUID(),
                UUID.randomUUID(),
                UUID(0, 0),
            )
            operation++
            Ticket(expected, epoch, operation, attempt, null, feature).also {
                inFlight = it
                mutableState.value = State.Starting(expected, attempt)
            } to ready
        }
        val ticket = reservation.first
        val ready = reservation.second
        // acquire may suspend for a long time; cancellation restores Ready, while any other
        // exception or a null feature ends in Failed with the preparation message.
        val unlocked = try {
            acquire()
        } catch (cancellation: CancellationException) {
            restoreReady(ticket, ready)
            throw cancellation
        } catch (_: Throwable) {
            return fail(ticket, ready, "Не удалось подготовить запись")
        }
            ?: return fail(ticket, ready, "Не удалось подготовить запись")
        // If the store moved on during acquire, release frees the store and returns false without
        // publishing a failure.
        if (!reservationCurrent(ticket)) return release(ticket, false)
        if (!matchesScope(unlocked, expected)) {
            return fail(ticket, ready, "Не удалось подготовить запись")
        }
        // Recording needs the readiness authority to report both required streams and a REAL-mode
        // owner; otherwise the user is asked to connect the L and R sensors.
        val authority = unlocked.readiness.value
        if (authority == null || !authority.hasRequiredStreams ||
            authority.authority.owner.mode != CaptureMode.REAL
        ) {
            return fail(
                ticket,
                ready,
                "Подключите датчики L и R, чтобы записать ступень",
            )
        }
        // The kit id comes from the readiness authority, so upload metadata and later matches
        // compare against the kit actually connected.
        val attempt = ticket.attempt.copy(kitId = authority.authority.kitId)
        // Swaps the reservation ticket for one that carries the acquired feature. The counters are
        // not bumped, but the new attempt (with its kit id) is written into Starting, which makes
        // only this new ticket pass the attempt check in scopeCurrentLocked.
        val started = synchronized(lock) {
            if (!reservationCurrentLocked(ticket)) {
                return@synchronized null
            }
            // Binding and watching happen under the same lock as the ticket swap, so observe and
            // recover never see the new feature without the matching Starting state.
            Ticket(expected, epoch, operation, attempt, unlocked).also {
                feature = unlocked
                watchLocked(expected, unlocked)
                inFlight = it
                mutableState.value = State.Starting(expected, attempt)
            }
        }
            ?: return false
        try {
            if (!current(started) || !matchesScope(unlocked, expected)) {
                return release(started, false)
            }
            // The run id doubles as context and prescription id; a missing or malformed id throws
            // here and is handled as a start failure.
            val runId = UUID.fromString(requireNotNull(ready.run.id))
            unlocked.start(
                CaptureStartRequest(
                    purpose = CapturePurpose.DIRECT_CALIBRATION_STEP,
                    contextId = runId,
                    prescriptionId = runId,
                    ordinal = attempt.step.ordinal,
                    clientCaptureId = attempt.clientCaptureId,
                    uploadMetadata = metadata(expected, attempt),
                ),
            )
        } catch (cancellation: CancellationException) {
            restoreReady(started, ready)
            throw cancellation
        } catch (_: Throwable) {
            return fail(started, ready, "Не удалось начать запись")
        }
        // Publishing Recording also clears inFlight; if the ticket went stale after start, publish
        // returns false and record reports failure.
        return try {
            publish(started, State.Recording(expected, attempt))
        } catch (cancellation: CancellationException) {
            restoreReady(started, ready)
            throw cancellation
        } catch (_: Throwable) {
            fail(started, ready, "Не удалось начать запись")
        }
    }

    /**
     * Stops the active capture and parks the attempt in DeliveryPending or
     * StoppedPersistenceFailure. Every shown path returns null or throws; an accepted run reaches
     * callers through observe and the background publisher instead.
     */
    suspend fun stop(expected: ProgramScope): DirectCalibrationRead? {
        val ticket = synchronized(lock) {
            // Stopping is refused while another operation runs or when nothing for this scope is
            // recording.
            if (inFlight != null) return null
            val recording = mutableState.value as? State.Recording ?: return null
            if (recording.scope != expected) return null
            val unlocked = feature ?: return null
            operation++
            Ticket(expected, epoch, operation, recording.attempt, unlocked).also {
                inFlight = it
                mutableState.value = State.Stopping(expected, recording.attempt)
            }
        }
        val unlocked = ticket.feature ?: return null
        return try {
            if (!current(ticket) || !matchesScope(unlocked, expected)) {
                return release(ticket, null)
            }
            // A feature that is not recording, or is recording a different capture, throws here;
            // the catch below then parks the attempt according to the feature's state.
            val frozen = unlocked.state.value as? CaptureSessionState.Recording
                ?: error("No recording")
            // require throws IllegalArgumentException on mismatch, which ends in the generic catch
            // and calls stopped.
            require(matches(frozen.frozen, expected, ticket.attempt))
            if (!current(ticket)) return release(ticket, null)
            val context = unlocked.stop()
            if (!current(ticket)) return release(ticket, null)
            // A missing or foreign stop context still parks this attempt, so the user can retry
            // rather than lose it.
            if (context == null || !matches(context, expected, ticket.attempt)) {
                stopped(ticket)
                return null
            }
            // Every shown path of finish returns null.
            finish(ticket)
        } catch (cancellation: CancellationException) {
            // A cancelled stop leaves the attempt pending delivery.
            publish(ticket, State.DeliveryPending(expected, ticket.attempt))
            throw cancellation
        } catch (_: Throwable) {
            stopped(ticket)
            null
        }
    }

    /**
     * Drives a parked attempt to completion from DeliveryPending or StoppedPersistenceFailure. The
     * visible state is left unchanged while the ticket runs, and release clears only inFlight on
     * any mismatch or error.
     */
    suspend fun retry(expected: ProgramScope): DirectCalibrationRead? {
        val ticket = synchronized(lock) {
            if (inFlight != null) return null
            // Only the two parked states can be retried, and only for the same scope.
            val attempt = when (val value = mutableState.value) {
                is State.DeliveryPending -> value.attempt.takeIf { value.scope == expected }
                is State.StoppedPersistenceFailure -> value.attempt.takeIf {
                    value.scope == expected
                }
                else -> null
            } ?: return null
            val unlocked = feature ?: return null
            operation++
            Ticket(expected, epoch, operation, attempt, unlocked).also { inFlight = it }
        }
        val unlocked = ticket.feature ?: return null
        return try {
            if (!current(ticket) || !matchesScope(unlocked, expected)) {
                return release(ticket, null)
            }
            // A stopped failure has to be recovered by the feature before its pending snapshot can
            // be looked up.
            if (unlocked.state.value is CaptureSessionState.StopFailed ||
                unlocked.state.value is CaptureSessionState.PersistenceFailed
            ) {
                unlocked.recoverStoppedFailure()
                if (!current(ticket) || !matchesScope(unlocked, expected)) {
                    return release(ticket, null)
                }
            }
            // The lookup is keyed by run id and step ordinal; a null result leaves the attempt
            // parked as it was.
            val pending = unlocked.pendingDirectCalibration(
                UUID.fromString(requireNotNull(ticket.attempt.run.id)),
                ticket.attempt.step.ordinal,
            ) ?: return release(ticket, null)
            if (!current(ticket) || !matches(pending, expected, ticket.attempt)) {
                return release(ticket, null)
            }
            // Terminal and finalized snapshots are not retried: the first parks the attempt for
            // attention, and the second clears it to Idle without returning a run.
            if (pending.phase == CapturePhase.TERMINAL_ATTENTION) {
                publish(ticket, State.Terminal(expected, ticket.attempt))
                return null
            }
            if (pending.phase == CapturePhase.FINALIZED) {
                publish(ticket, State.Idle)
                return null
            }
            // The retry outcome is trusted only if the snapshot stored under this attempt's client
            // set id is FINALIZED and matches; otherwise the attempt stays DeliveryPending.
            val outcome = unlocked.retry(pending)
            val finalized = unlocked.directCalibrationSnapshot(
                ticket.attempt.clientSetId.toString(),
            )
            // Example: outcome accepted but snapshot still in delivery, so pending(ticket) keeps
            // DeliveryPending and the call returns null.
            if (finalized == null ||
                !matches(finalized, expected, ticket.attempt) ||
                finalized.phase != CapturePhase.FINALIZED
            ) {
                return pending(ticket)
            }
            // A null from direct means the outcome does not confirm this step's set, so the ticket
            // is released with the attempt still parked.
            val accepted = direct(
                outcome = outcome,
                attempt = ticket.attempt,
                acceptedSetId = requireNotNull(finalized.acceptedSetId),
            )
                ?: return release(ticket, null)
            // The store may have moved on during the suspending calls; the accepted run is then
            // not returned.
            if (!current(ticket) || !matchesScope(unlocked, expected)) {
                return null
            }
            if (!publish(ticket, State.Idle)) return null
            accepted
        } catch (cancellation: CancellationException) {
            release(ticket, null)
            throw cancellation
        } catch (_: Throwable) {
            release(ticket, null)
        }
    }

    /**
     * Cancels an active recording and returns the step to Ready; true only if that Ready is
     * published.
     */
    suspend fun cancel(expected: ProgramScope): Boolean {
        val ticket = synchronized(lock) {
            if (inFlight != null) return false
            val recording = mutableState.value as? State.Recording ?: return false
            if (recording.scope != expected) return false
            val unlocked = feature ?: return false
            operation++
            Ticket(expected, epoch, operation, recording.attempt, unlocked).also {
                inFlight = it
            }
        }
        val unlocked = ticket.feature ?: return false
        return try {
            if (!current(ticket) || !matchesScope(unlocked, expected)) {
                return release(ticket, false)
            }
            // Cancelling is refused when the feature no longer records this exact capture.
            val frozen = unlocked.state.value as? CaptureSessionState.Recording
            if (frozen == null || !matches(frozen.frozen, expected, ticket.attempt) ||
                !current(ticket)
            ) return release(ticket, false)
            // publish clears inFlight and returns false if the store moved on during cancelActive.
            unlocked.cancelActive()
            publish(ticket, State.Ready(expected, ticket.attempt.run, ticket.attempt.step))
        } catch (cancellation: CancellationException) {
            release(ticket, false)
            throw cancellation
        } catch (_: Throwable) {
            // After a failed cancel, a locally dismissable stopped failure still returns the step
            // to Ready. Otherwise the attempt is parked according to the feature's state. A dismissal
            // that throws releases the ticket.
            try {
                // A dismissable failure lets the step return to Ready; otherwise stopped parks the
                // attempt and cancel reports false.
                if (unlocked.dismissLocalStoppedFailure()) {
                    publish(ticket, State.Ready(expected, ticket.attempt.run, ticket.attempt.step))
                } else {
                    stopped(ticket)
                    false
                }
            } catch (cancellation: CancellationException) {
                release(ticket, false)
                throw cancellation
            } catch (_: Throwable) {
                release(ticket, false)
            }
        }
    }

    /**
     * Rebuilds store state from a feature after the screen is entered again, such as after process
     * recovery. It binds the feature and remembers the epoch, then maps the feature's live state,
     * a pending snapshot for the run, or a finalized one onto State or a Recovery request. Calls
     * are ignored in a demo scope, for another scope, while an operation is in flight, or when the
     * feature is not current for the scope.
     */
    suspend fun recover(
        expected: ProgramScope,
        run: DirectCalibrationRead,
        real: RealCaptureFeature,
    ): Recovery {
        // Unlike record, no ticket is taken; later writes are guarded only by recoveryCurrent
        // comparing this epoch and feature.
        val recoveryEpoch = synchronized(lock) {
            if (expected.isDemo || scope != expected || inFlight != null) {
                return Recovery.None
            }
            if (!matchesScope(real, expected)) return Recovery.None
            feature = real
            watchLocked(expected, real)
            epoch
        }
        return try {
            val visible = real.state.value
            // Each non-idle feature state is turned into an Attempt only if its context or frozen
            // data matches this run; Idle gives null and falls through to snapshot lookups.
            val attempt = when (visible) {
                is CaptureSessionState.Delivered ->
                    return if (attemptFrom(run, visible.context, expected) != null &&
                        recoveryCurrent(expected, recoveryEpoch, real) &&
                        synchronized(lock) { refreshedCapture != visible.context.clientCaptureId }
                    ) {
                        // A Delivered capture asks for a management refresh only once per client
                        // capture id, so the refreshed screen's own recover does not ask again.
                        synchronized(lock) { refreshedCapture = visible.context.clientCaptureId }
                        Recovery.RefreshManagement
                    } else Recovery.None
                is CaptureSessionState.Recording ->
                    attemptFrom(run, visible.frozen, expected)
                is CaptureSessionState.Stopping ->
                    attemptFrom(run, visible.frozen, expected)
                is CaptureSessionState.StopFailed ->
                    attemptFrom(run, visible.frozen, expected)
                is CaptureSessionState.Delivering ->
                    attemptFrom(run, visible.context, expected)
                is CaptureSessionState.DeliveryFailed ->
                    attemptFrom(run, visible.context, expected)
                is CaptureSessionState.PersistenceFailed ->
                    attemptFrom(run, visible.context, expected)
                CaptureSessionState.Idle -> null
            }
            // A live matching capture wins over stored snapshots.
            if (attempt != null) {
                return publishRecovered(expected, recoveryEpoch, real, attempt, visible)
            }
            // With no live capture, a pending snapshot for the run is restored first, and only
            // without one does a finalized snapshot trigger a refresh.
            val runId = UUID.fromString(requireNotNull(run.id))
            val pending = real.pendingDirectCalibration(runId)
            if (pending != null) {
                return publishRecoveredSnapshot(expected, recoveryEpoch, real, run, pending)
            }
            val finalized = real.finalizedDirectCalibration(runId)
            if (finalized != null && recoveryCurrent(expected, recoveryEpoch, real)) {
                Recovery.RefreshManagement
            } else Recovery.None
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Throwable) {
            // A failed check shows an error that retains Idle, written only if this pass is still
            // current.
            synchronized(lock) {
                if (recoveryCurrent(expected, recoveryEpoch, real)) {
                    mutableState.value = State.Failed(
                        scope = expected,
                        retained = State.Idle,
                        message = "Не удалось проверить сохранённый подход",
                    )
                }
            }
            Recovery.None
        }
    }

    /** Accepts only a Delivered context that exactly matches the current recorder attempt. */
    suspend fun observe(
        expected: ProgramScope,
        real: RealCaptureFeature,
    ): Recovery {
        // observe runs only while an attempt is shown for this scope and feature with no operation
        // in flight, so watcher emissions during stop or retry are ignored.
        val attempt = synchronized(lock) {
            val current = attemptOf(mutableState.value) ?: return Recovery.None
            if (scope != expected || feature != real || inFlight != null) {
                return Recovery.None
            }
            current
        }
        // Only a Delivered feature state can complete the attempt; every other state is left to
        // stop, retry or recover.
        val delivered = real.state.value as? CaptureSessionState.Delivered
            ?: return Recovery.None
        if (!matches(delivered.context, expected, attempt)) return Recovery.None
        val accepted = try {
            // The snapshot under the delivered client set id must be FINALIZED and match the
            // attempt before the outcome is used; a lookup failure just returns None.
            real.directCalibrationSnapshot(delivered.context.clientSetId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Throwable) {
            return Recovery.None
        }
            ?: return Recovery.None
        return try {
            if (!matches(accepted, expected, attempt) ||
                accepted.phase != CapturePhase.FINALIZED
            ) return Recovery.None
            // direct returns null when the outcome does not confirm the step; the state still
            // clears to Idle and the caller is asked to refresh instead of receiving the run.
            val run = direct(delivered.outcome, attempt, requireNotNull(accepted.acceptedSetId))
            // Re-checks everything after the suspending lookup, including that the shown attempt
            // is still the same one, before clearing to Idle.
            synchronized(lock) {
                if (scope != expected || feature != real ||
                    !matchesScope(real, expected) || inFlight != null ||
                    attemptOf(mutableState.value) != attempt
                ) return Recovery.None
                mutableState.value = State.Idle
            }
            run?.let(Recovery::Captured) ?: Recovery.RefreshManagement
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Throwable) {
            Recovery.None
        }
    }

    /**
     * Called by stop after a matching stop context; it maps the feature's state to a parked state
     * and returns null in every branch.
     */
    private fun finish(ticket: Ticket): DirectCalibrationRead? {
        val unlocked = ticket.feature ?: return null
        if (!current(ticket) || !matchesScope(unlocked, ticket.scope)) {
            return release(ticket, null)
        }
        // Delivered is not finalized here; it is left pending and observed again once the ticket
        // is released.
        return when (unlocked.state.value) {
            is CaptureSessionState.Delivered -> pending(ticket).also {
                // Runs after pending has published and cleared inFlight; without that order
                // observe would see the ticket in flight and return None.
                observeAgain(ticket.scope, unlocked)
            }
            is CaptureSessionState.StopFailed,
            is CaptureSessionState.PersistenceFailed -> {
                publish(
                    ticket,
                    State.StoppedPersistenceFailure(ticket.scope, ticket.attempt),
                )
                null
            }
            else -> pending(ticket)
        }
    }

    /**
     * Launches one observe pass on the injected scope, because the watcher may have seen the
     * Delivered emission while the stop ticket was still in flight.
     */
    private fun observeAgain(expected: ProgramScope, unlocked: RealCaptureFeature) {
        val injectedScope = synchronized(lock) { publisherScope } ?: return
        val injectedPublisher = synchronized(lock) { publisher } ?: return
        injectedScope.launch {
            val recovery = observe(expected, unlocked)
            if (recovery != Recovery.None) injectedPublisher(expected, recovery)
        }
    }

    /**
     * Extracts the updated run from a direct-calibration outcome, but only if it is the same run
     * at the same or a newer revision and its step with this ordinal holds a set id equal to the
     * accepted one. Any mismatch or unparsable id gives null.
     */
    private fun direct(
        outcome: CaptureAdvanceOutcome,
        attempt: Attempt,
        acceptedSetId: UUID,
    ): DirectCalibrationRead? {
        val direct = outcome as? CaptureAdvanceOutcome.DirectCalibration ?: return null
        val value = direct.value ?: return null
        // Example: attempt run at revision 4 and outcome at revision 3 gives null; revision 4 or 5
        // continues.
        if (value.id != attempt.run.id || value.revision < attempt.run.revision) return null
        val step = value.steps.firstOrNull { it.ordinal == attempt.step.ordinal } ?: return null
        val accepted = step.setId ?: return null
        // A set id that does not parse compares as null, so the method returns null rather than
        // throwing.
        if (runCatching { UUID.fromString(accepted) }.getOrNull() != acceptedSetId) {
            return null
        }
        return value.requirePersisted()
    }

    /**
     * Builds the upload metadata for an attempt; the weight is rendered with exactly two decimals,
     * so 62.5 kg becomes 62.50, and a load with more than two significant decimals makes setScale
     * throw ArithmeticException. The result is also rebuilt by matches to compare against stored
     * contexts, so every field here must be stable for an attempt.
     */
    private fun metadata(scope: ProgramScope, attempt: Attempt): RawSetUploadMetadata =
        RawSetUploadMetadata(
            exerciseType = RawExerciseType.BENCH_PRESS,
            weight = attempt.step.loadKg.setScale(2, RoundingMode.UNNECESSARY).toPlainString(),
            kitId = attempt.kitId.toString(),
            clientSetId = attempt.clientSetId.toString(),
            athleteId = scope.athleteId,
            vbtDirectCalibrationId = attempt.run.id,
            setOrdinal = attempt.step.ordinal,
        )

    /**
     * A feature counts only while it reports itself current and its scope names the same account,
     * athlete and session generation.
     */
    private fun matchesScope(value: RealCaptureFeature, expected: ProgramScope): Boolean =
        value.isCurrent.value &&
            value.scope.accountId == expected.accountId &&
            value.scope.athleteId == expected.athleteId &&
            value.scope.sessionGeneration == expected.generation

    /**
     * Matches a live recording's frozen data against an attempt: REAL owner, same account, athlete
     * and generation, direct-calibration purpose, run id as both context and prescription id, step
     * ordinal, and both client ids.
     */
    private fun matches(value: CaptureSessionFrozen, expected: ProgramScope, attempt: Attempt): Boolean =
        value.owner.mode == CaptureMode.REAL &&
            value.owner.canonicalAccountId == expected.accountId &&
            value.owner.canonicalAthleteId == expected.athleteId &&
            value.sessionGeneration == expected.generation &&
            value.purpose == CapturePurpose.DIRECT_CALIBRATION_STEP &&
            value.contextId.toString() == attempt.run.id &&
            value.prescriptionId.toString() == attempt.run.id &&
            value.ordinal == attempt.step.ordinal &&
            value.clientCaptureId == attempt.clientCaptureId &&
            value.clientSetId == attempt.clientSetId.toString()

    /**
     * Matches a capture context against an attempt, requiring no expected revision or idempotency
     * key and metadata equal to what metadata() rebuilds. The sensorCheckDegraded flag is compared
     * separately: a context flagged degraded is accepted even when the rebuilt metadata is not,
     * but not the other way round.
     */
    private fun matches(value: CaptureContext, expected: ProgramScope, attempt: Attempt): Boolean =
        value.owner.mode == CaptureMode.REAL &&
            value.owner.canonicalAccountId == expected.accountId &&
            value.owner.canonicalAthleteId == expected.athleteId &&
            value.purpose == CapturePurpose.DIRECT_CALIBRATION_STEP &&
            value.contextId.toString() == attempt.run.id &&
            value.prescriptionId.toString() == attempt.run.id &&
            value.ordinal == attempt.step.ordinal &&
            value.clientCaptureId == attempt.clientCaptureId &&
            value.clientSetId == attempt.clientSetId.toString() &&
            value.expectedRevision == null &&
            value.advanceIdempotencyKey == null &&
            value.uploadMetadata.copy(
                sensorCheckDegraded = metadata(expected, attempt).sensorCheckDegraded,
            ) == metadata(expected, attempt) &&
            (value.uploadMetadata.sensorCheckDegraded ||
                !metadata(expected, attempt).sensorCheckDegraded)

    /**
     * Snapshots are judged by their context alone; the phase is checked by each caller.
     */
    private fun matches(value: CaptureSnapshot, expected: ProgramScope, attempt: Attempt): Boolean =
        matches(value.context, expected, attempt)

    /**
     * Rebuilds an Attempt from a stored context, taking the kit id from the upload metadata; the
     * candidate is kept only if it matches that same context.
     */
    private fun attemptFrom(
        run: DirectCalibrationRead,
        context: CaptureContext,
        expected: ProgramScope,
    ): Attempt? {
        val step = run.steps.firstOrNull { it.ordinal == context.ordinal } ?: return null
        // Because matching compares the metadata's kit id string with UUID.toString, a kit id
        // whose text differs from the canonical lowercase form parses here but fails the match.
        val kit = runCatching {
            UUID.fromString(context.uploadMetadata.kitId)
        }.getOrNull() ?: return null
        val setId = runCatching { UUID.fromString(context.clientSetId) }.getOrNull() ?: return null
        return Attempt(run, step, context.clientCaptureId, setId, kit)
            .takeIf { matches(context, expected, it) }
    }

    /**
     * Rebuilds an Attempt from live recording data, where the kit id is already a UUID; the
     * candidate is kept only if it matches the frozen data.
     */
    private fun attemptFrom(
        run: DirectCalibrationRead,
        frozen: CaptureSessionFrozen,
        expected: ProgramScope,
    ): Attempt? {
        val step = run.steps.firstOrNull { it.ordinal == frozen.ordinal } ?: return null
        val setId = runCatching { UUID.fromString(frozen.clientSetId) }.getOrNull() ?: return null
        return Attempt(run, step, frozen.clientCaptureId, setId, frozen.kitId)
            .takeIf { matches(frozen, expected, it) }
    }

    /**
     * Maps a live feature state onto the store's State for the recovered attempt and returns None,
     * except that a Delivered state asks for a management refresh.
     */
    private fun publishRecovered(
        expected: ProgramScope,
        recoveryEpoch: Long,
        unlocked: RealCaptureFeature,
        attempt: Attempt,
        visible: CaptureSessionState,
    ): Recovery {
        // Checked once before deciding and once under the lock before writing, since the feature's
        // state may be read after the store has moved on.
        if (!recoveryCurrent(expected, recoveryEpoch, unlocked)) return Recovery.None
        val next = when (visible) {
            CaptureSessionState.Idle -> return Recovery.None
            is CaptureSessionState.Recording -> State.Recording(expected, attempt)
            is CaptureSessionState.Stopping,
            is CaptureSessionState.Delivering,
            is CaptureSessionState.DeliveryFailed -> State.DeliveryPending(expected, attempt)
            is CaptureSessionState.StopFailed,
            is CaptureSessionState.PersistenceFailed -> State.StoppedPersistenceFailure(
                expected,
                attempt,
            )
            is CaptureSessionState.Delivered -> return Recovery.RefreshManagement
        }
        // The write uses no ticket and leaves inFlight untouched, so it is guarded only by scope,
        // feature and epoch.
        synchronized(lock) {
            if (recoveryCurrent(expected, recoveryEpoch, unlocked)) {
                mutableState.value = next
            }
        }
        return Recovery.None
    }

    /**
     * Maps a stored snapshot onto the store's State: FINALIZED asks for a refresh,
     * TERMINAL_ATTENTION becomes Terminal and any other phase becomes DeliveryPending.
     */
    private fun publishRecoveredSnapshot(
        expected: ProgramScope,
        recoveryEpoch: Long,
        unlocked: RealCaptureFeature,
        run: DirectCalibrationRead,
        value: CaptureSnapshot,
    ): Recovery {
        // A snapshot whose context does not match this run yields None without touching the state.
        val attempt = attemptFrom(run, value.context, expected) ?: return Recovery.None
        if (!recoveryCurrent(expected, recoveryEpoch, unlocked)) return Recovery.None
        val next = when (value.phase) {
            CapturePhase.FINALIZED -> return Recovery.RefreshManagement
            CapturePhase.TERMINAL_ATTENTION -> State.Terminal(expected, attempt)
            else -> State.DeliveryPending(expected, attempt)
        }
        synchronized(lock) {
            if (recoveryCurrent(expected, recoveryEpoch, unlocked)) {
                mutableState.value = next
            }
        }
        return Recovery.None
    }

    /**
     * True while the scope, the bound feature and its own scope check still hold. A null epoch or
     * attempt skips that part of the check.
     */
    private fun recoveryCurrent(
        expected: ProgramScope,
        recoveryEpoch: Long?,
        unlocked: RealCaptureFeature,
        attempt: Attempt? = null,
    ): Boolean = synchronized(lock) {
        scope == expected &&
            feature == unlocked &&
            matchesScope(unlocked, expected) &&
            (recoveryEpoch == null || epoch == recoveryEpoch) &&
            (attempt == null || attemptOf(mutableState.value) == attempt)
    }

    /**
     * Ready and Idle carry no attempt; Failed reports the attempt of the state it retains, so a
     * failure does not hide an attempt from tickets or observe.
     */
    private fun attemptOf(value: State): Attempt? = when (value) {
        is State.Ready -> null
        is State.Starting -> value.attempt
        is State.Recording -> value.attempt
        is State.Stopping -> value.attempt
        is State.DeliveryPending -> value.attempt
        is State.StoppedPersistenceFailure -> value.attempt
        is State.Terminal -> value.attempt
        is State.Failed -> attemptOf(value.retained)
        State.Idle -> null
    }

    /**
     * Caller must hold the lock; stops watching, forgets the feature, invalidates all tickets and
     * recover passes, and shows Idle.
     */
    private fun reset(next: ProgramScope?) {
        unwatchLocked()
        scope = next
        feature = null
        epoch++
        operation++
        inFlight = null
        mutableState.value = State.Idle
    }

    /**
     * Caller must hold the lock; watching the same instance again keeps the running collector.
     */
    private fun watchLocked(expected: ProgramScope, unlocked: RealCaptureFeature) {
        if (watched === unlocked) return
        watcher?.cancel()
        watched = unlocked
        // If no publisher is attached, the feature is marked watched but nothing is collected, and
        // a later call with the same instance returns at the identity check above.
        val injectedScope = publisherScope ?: return
        val injectedPublisher = publisher ?: return
        // Publishes recoveries observed while the watched feature changes state.
        watcher = injectedScope.launch {
            // StateFlow emits the current value first, so each new watcher runs one observe pass
            // right away.
            unlocked.state.collect {
                val recovery = observe(expected, unlocked)
                if (recovery != Recovery.None) injectedPublisher(expected, recovery)
            }
        }
    }

    /**
     * Caller must hold the lock; cancels collection so no observe pass starts for a feature the
     * store no longer holds.
     */
    private fun unwatchLocked() {
        watcher?.cancel()
        watcher = null
        watched = null
    }

    /**
     * Failed, Ready and Idle are not busy, so prepare may replace them with a new step.
     */
    private fun busy(): Boolean = inFlight != null || when (mutableState.value) {
        is State.Starting,
        is State.Recording,
        is State.Stopping,
        is State.DeliveryPending,
        is State.StoppedPersistenceFailure,
        is State.Terminal -> true
        else -> false
    }

    /**
     * Reports a record failure through the check that matches the ticket kind: the reservation
     * check before a feature is bound, the full check after. It always returns false so callers
     * can return its result.
     */
    private fun fail(ticket: Ticket, ready: State.Ready, message: String): Boolean {
        if (ticket.feature == null) {
            publishReservation(
                ticket,
                State.Failed(scope = ticket.scope, retained = ready, message = message),
            )
        } else {
            publish(
                ticket,
                State.Failed(scope = ticket.scope, retained = ready, message = message),
            )
        }
        return false
    }

    /**
     * Used on cancellation to put back the Ready the attempt came from, through the check that
     * matches the ticket kind.
     */
    private fun restoreReady(ticket: Ticket, ready: State.Ready): Boolean =
        if (ticket.feature == null) {
            publishReservation(ticket, ready)
        } else {
            publish(ticket, ready)
        }

    /**
     * Parks a stopped attempt by the feature's state: a stop or persistence failure becomes
     * StoppedPersistenceFailure, any other state becomes DeliveryPending.
     */
    private fun stopped(ticket: Ticket) {
        val unlocked = ticket.feature ?: return
        publish(
            ticket,
            when (unlocked.state.value) {
                is CaptureSessionState.StopFailed,
                is CaptureSessionState.PersistenceFailed ->
                    State.StoppedPersistenceFailure(ticket.scope, ticket.attempt)
                else -> State.DeliveryPending(ticket.scope, ticket.attempt)
            },
        )
    }

    /**
     * Parks the attempt as DeliveryPending, if the ticket is still current, and returns null so
     * callers can return its result.
     */
    private fun pending(ticket: Ticket): DirectCalibrationRead? {
        publish(ticket, State.DeliveryPending(ticket.scope, ticket.attempt))
        return null
    }

    /**
     * Writes only for the current ticket and clears inFlight in the same step, ending the
     * operation.
     */
    private fun publish(ticket: Ticket, value: State): Boolean = synchronized(lock) {
        if (!currentLocked(ticket)) return@synchronized false
        mutableState.value = value
        inFlight = null
        true
    }

    /**
     * Same as publish for a ticket taken before a feature was bound; it checks that the held
     * feature has not been swapped instead of checking the ticket's feature.
     */
    private fun publishReservation(ticket: Ticket, value: State): Boolean = synchronized(lock) {
        if (!reservationCurrentLocked(ticket)) return@synchronized false
        mutableState.value = value
        inFlight = null
        true
    }

    /**
     * Ends an operation without reporting a result: clears inFlight and rolls back a transitional
     * state, Starting to Ready and Stopping to DeliveryPending. Other states stay as they are;
     * value is returned as given.
     */
    private fun <T> release(ticket: Ticket, value: T): T = synchronized(lock) {
        // Unlike currentLocked this skips matchesScope, so a ticket whose feature just stopped
        // being current for the scope can still free the store.
        val released = (ticket.feature == null && reservationCurrentLocked(ticket)) ||
            (ticket.feature != null && scopeCurrentLocked(ticket) && feature === ticket.feature)
        if (released) {
            inFlight = null
            when (val current = mutableState.value) {
                is State.Starting -> mutableState.value = State.Ready(
                    scope = ticket.scope,
                    run = current.attempt.run,
                    step = current.attempt.step,
                )
                is State.Stopping -> mutableState.value = State.DeliveryPending(
                    scope = ticket.scope,
                    attempt = current.attempt,
                )
                else -> Unit
            }
        }
        value
    }

    private fun current(ticket: Ticket): Boolean = synchronized(lock) {
        currentLocked(ticket)
    }

    /**
     * The ticket's feature must still be the bound instance and still current for the scope; a
     * feature-less ticket passes only while no feature is bound.
     */
    private fun currentLocked(ticket: Ticket): Boolean =
        scopeCurrentLocked(ticket) &&
            feature === ticket.feature &&
            (ticket.feature == null || matchesScope(ticket.feature, ticket.scope))

    private fun reservationCurrent(ticket: Ticket): Boolean = synchronized(lock) {
        reservationCurrentLocked(ticket)
    }

    /**
     * Used between reservation and binding: the store must still hold the same feature it held
     * when the reservation was taken.
     */
    private fun reservationCurrentLocked(ticket: Ticket): Boolean =
        scopeCurrentLocked(ticket) && feature === ticket.reservedFeature

    /**
     * Every field must still agree, including the shown attempt, so a ticket goes stale after any
     * newer operation, reset, revocation or a state change to another attempt.
     */
    private fun scopeCurrentLocked(ticket: Ticket): Boolean =
        scope == ticket.scope &&
            epoch == ticket.epoch &&
            operation == ticket.operation &&
            inFlight === ticket &&
            attemptOf(mutableState.value) == ticket.attempt

    /**
     * Snapshot of the store's counters and attempt taken when an operation begins. feature is null
     * for a record reservation, whose reservedFeature then holds the feature bound at that moment;
     * otherwise the two are the same instance.
     */
    private data class Ticket(
        val scope: ProgramScope,
        val epoch: Long,
        val operation: Long,
        val attempt: Attempt,
        val feature: RealCaptureFeature?,
        val reservedFeature: RealCaptureFeature? = feature,
    )
}
