/*
 * Keeps the active-program state for one scope and runs load, pause/resume and session-start
 * requests through a boundary built for that scope, either demo or real. Each request first takes
 * a ticket under the lock that records the scope, the epoch and a fresh operation number. Its
 * result is written back only while that ticket is still current, so a later configure, invalidate
 * or newer request makes an older result do nothing. State moves between Unconfigured, Loading,
 * Ready (with a control status) and Failed. A Failed state keeps the intent that failed, so retry
 * can run that load, control or start again. Control acknowledgements are emitted on their own
 * flow before the authoritative reload.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

// Scope and counters an in-flight request was started under.
private sealed interface Ticket {
    val scope: ProgramScope
    val epoch: Long
    /**
     * Compared with the store's operation counter, which every new request and every scope change
     * increments.
     */
    val operation: Long
    val boundary: ProgramBoundary
}
/**
 * previous is the snapshot shown while loading and kept in a plain load failure;
 * retainedControlFailure is put back instead if the load fails.
 */
private data class LoadTicket(
    override val scope: ProgramScope,
    override val epoch: Long,
    override val operation: Long,
    override val boundary: ProgramBoundary,
    val previous: ProgramSnapshot?,
    val retainedControlFailure: ProgramState.Failed?,
) : Ticket
/**
 * snapshot is the state from before the control and is restored if the control fails before
 * acknowledgement; intent holds the revision and idempotency key, and a retry sends it again
 * unchanged.
 */
private data class ControlTicket(
    override val scope: ProgramScope,
    override val epoch: Long,
    override val operation: Long,
    override val boundary: ProgramBoundary,
    val snapshot: ProgramSnapshot,
    val intent: ProgramIntent.Control,
) : Ticket
/**
 * snapshot already holds the active program the started session belongs to; a successful start
 * keeps that program and adds the returned execution.
 */
private data class StartTicket(
    override val scope: ProgramScope,
    override val epoch: Long,
    override val operation: Long,
    override val boundary: ProgramBoundary,
    val snapshot: ProgramSnapshot,
    val intent: ProgramIntent.Start,
) : Ticket
/**
 * A new boundary is built from the matching factory for every ticket, and newIdempotencyKey is
 * called once for each new control, defaulting to a random UUID string.
 */
class ProgramStore(
    private val realBoundaryFactory: (ProgramScope) -> ProgramBoundary,
    private val demoBoundaryFactory: (ProgramScope) -> ProgramBoundary,
    private val newIdempotencyKey: () -> String = { UUID.randomUUID().toString() },
) : ScopeInvalidator {
    // Guards scope, the three counters and every write to mutableState, so checks and state
    // changes happen together.
    private val lock = Any()
    private var scope: ProgramScope? = null
    // epoch changes only on configure and invalidate, while operation also changes on each
    // request; isCurrent checks both.
    private var epoch = 0L
    private var operation = 0L
    // Gives each acknowledgement event a rising id; it is never reset, not even when the scope
    // changes.
    private var acknowledgement = 0L
    private val mutableState = MutableStateFlow<ProgramState>(ProgramState.Unconfigured)
    val state: StateFlow<ProgramState> = mutableState.asStateFlow()
    // Has one extra buffer slot so tryEmit can hand off an event without suspending; if the buffer
    // is full the event is dropped.
    private val mutableAcknowledgements =
        MutableSharedFlow<ProgramAcknowledgement>(extraBufferCapacity = 1)
    val acknowledgements: SharedFlow<ProgramAcknowledgement> =
        mutableAcknowledgements.asSharedFlow()
    // Setting the same scope again does nothing. A new scope makes every in-flight ticket stale
    // and resets to Unconfigured, but does not start a load.
    fun configure(next: ProgramScope) {
        synchronized(lock) {
            if (scope == next) return
            scope = next
            epoch += 1
            operation += 1
            mutableState.value = ProgramState.Unconfigured
        }
    }
    // Clears the scope and makes all in-flight tickets stale, so their results are thrown away.
    fun invalidate() {
        synchronized(lock) {
            scope = null
            epoch += 1
            operation += 1
            mutableState.value = ProgramState.Unconfigured
        }
    }
    // Ignores the generation value and always invalidates.
    override fun invalidateForSessionGeneration(generation: Long) = invalidate()
    // Returns false without a request when no scope is set, when expected is given and differs, or
    // while busy. A null expected accepts any current scope.
    suspend fun load(expected: ProgramScope? = null): Boolean {
        val ticket = synchronized(lock) {
            val current = scope ?: return false
            // && binds tighter than ||, so being busy refuses the load whatever expected is.
            if (expected != null && current != expected || isBusyLocked()) return false
            // A failed control is restored if the reload fails, so it can still be retried.
            val retainedFailure = (mutableState.value as? ProgramState.Failed)
                ?.takeIf { it.intent is ProgramIntent.Control }
            // Moves to Loading and keeps the previous snapshot visible; Loading then blocks
            // further loads, controls and starts.
            LoadTicket(
                scope = current,
                epoch = epoch,
                operation = ++operation,
                boundary = boundaryFor(current),
                previous = previousSnapshotLocked(),
                retainedControlFailure = retainedFailure,
            ).also { mutableState.value = ProgramState.Loading(current, it.previous) }
        }
        // Returns what finish returns, which is false if the ticket went stale while the request
        // was running.
        return try {
            val read = validateProgramResponse(
                ticket,
                ticket.boundary.activeProgram(ticket.scope.athleteId, ticket.scope.generation),
            )
            finish(ticket, ProgramSnapshot(read))
        } catch (cause: CancellationException) {
            restoreLoadFailure(ticket, ProgramFailure.RETRY, refreshRequired = false)
            throw cause
        } catch (cause: IllegalArgumentException) {
            // Invalid program data needs a refresh, so retry() will not accept this failure.
            restoreLoadFailure(
                ticket,
                ProgramFailure.INVALID_RESPONSE,
                refreshRequired = true,
            )
        } catch (cause: ApiException) {
            // For example, a Transport error gives RETRY with refreshRequired false, which retry()
            // accepts, while Unauthorized gives UNAUTHORIZED with refreshRequired true.
            val failure = failureFor(cause)
            restoreLoadFailure(ticket, failure, refreshRequired = failure != ProgramFailure.RETRY)
        }
    }
    suspend fun pause(expected: ProgramScope?) = control(expected, ProgramControlKind.PAUSE)
    suspend fun resume(expected: ProgramScope?) = control(expected, ProgramControlKind.RESUME)
    suspend fun startSession(expected: ProgramScope?, id: String): Boolean {
        // A non-canonical id throws IllegalArgumentException to the caller before any state is
        // checked.
        require(canonicalUuid(id))
        val ticket = synchronized(lock) {
            val current = scope ?: return false
            val ready = mutableState.value as? ProgramState.Ready ?: return false
            val program = ready.snapshot.activeProgram ?: return false
            // expected must equal the current scope exactly, so a null expected never matches. The
            // program must be ACTIVE, and the id must be its current session.
            if (
                current != expected ||
                ready.scope != current ||
                ready.control != ControlStatus.Idle ||
                program.state != "ACTIVE" ||
                program.session.id != id
            ) return false
            StartTicket(
                scope = current,
                epoch = epoch,
                operation = ++operation,
                boundary = boundaryFor(current),
                snapshot = ready.snapshot,
                intent = ProgramIntent.Start(id),
            ).also { mutableState.value = ProgramState.Loading(current, ready.snapshot) }
        }
        return performStart(ticket)
    }
    // Reads the failure under the lock, then passes it on. The control and start paths check under
    // the lock again that the state is still this exact failure.
    suspend fun retry(expected: ProgramScope?): Boolean {
        val failure = synchronized(lock) {
            val current = scope ?: return false
            val failed = mutableState.value as? ProgramState.Failed ?: return false
            if (current != expected || failed.scope != current || failed.refreshRequired) return false
            failed
        }
        return when (val intent = failure.intent) {
            // load runs its own checks; a Failed state does not count as busy, so the load goes
            // ahead.
            ProgramIntent.Load -> load(expected)
            is ProgramIntent.Control -> retryControl(expected, failure, intent)
            is ProgramIntent.Start -> retryStart(expected, failure, intent)
        }
    }
    suspend fun reloadAuthoritative(expected: ProgramScope?) = load(expected)
    // Runs under the lock so the check and the swap of the execution cannot interleave with a
    // request finishing.
    fun acceptUpdatedExecution(
        expected: ProgramScope,
        updated: SoloVbtSessionExecutionRead,
    ): Boolean = synchronized(lock) {
        try {
            // Checks the update against its own session id; an invalid update is refused and
            // nothing changes.
            updated.requireValid(updated.trainingSessionId)
        } catch (_: IllegalArgumentException) {
            return false
        }
        val ready = mutableState.value as? ProgramState.Ready ?: return false
        val activeProgram = ready.snapshot.activeProgram
        if (
            scope != expected ||
            ready.scope != expected ||
            ready.control != ControlStatus.Idle ||
            activeProgram?.session?.id != updated.trainingSessionId
        ) return false
        // Older revisions of the same session are ignored.
        ready.snapshot.execution?.let { current ->
            if (
                current.trainingSessionId != updated.trainingSessionId ||
                updated.revision < current.revision
            ) return false
        }
        mutableState.value =
            ready.copy(snapshot = ready.snapshot.copy(execution = updated))
        true
    }
    // Allowed only when the state is Ready and Idle with an active program; the request carries
    // that program's revision and a new idempotency key.
    private suspend fun control(expected: ProgramScope?, kind: ProgramControlKind): Boolean {
        val ticket = synchronized(lock) {
            val current = scope ?: return false
            val ready = mutableState.value as? ProgramState.Ready ?: return false
            val program =
                ready.snapshot.activeProgram ?: return false
            if (
                current != expected ||
                ready.scope != current ||
                ready.control != ControlStatus.Idle
            ) return false
            ControlTicket(
                scope = current,
                epoch = epoch,
                operation = ++operation,
                boundary = boundaryFor(current),
                snapshot = ready.snapshot,
                intent = ProgramIntent.Control(
                    kind = kind,
                    request = ProgramControlCreate(
                        program.revision,
                        newIdempotencyKey(),
                    ),
                ),
            ).also {
                // Stays Ready with the old snapshot but marks the control Pending, which counts as
                // busy and blocks loads and other actions.
                mutableState.value = ProgramState.Ready(
                    current,
                    ready.snapshot,
                    ControlStatus.Pending(kind),
                )
            }
        }
        return performControl(ticket)
    }
    // Sends the failed intent again as it is, so the same revision and idempotency key go to the
    // boundary.
    private suspend fun retryControl(
        expected: ProgramScope?,
        failure: ProgramState.Failed,
        intent: ProgramIntent.Control,
    ): Boolean {
        // A control that failed after acknowledgement stored no snapshot, so it cannot be retried
        // here.
        val snapshot = failure.snapshot ?: return false
        val ticket = synchronized(lock) {
            if (!isRetryCurrentLocked(expected, failure)) return false
            ControlTicket(
                scope = failure.scope,
                epoch = epoch,
                operation = ++operation,
                boundary = boundaryFor(failure.scope),
                snapshot = snapshot,
                intent = intent,
            ).also {
                mutableState.value = ProgramState.Ready(
                    failure.scope,
                    snapshot,
                    ControlStatus.Pending(intent.kind),
                )
            }
        }
        return performControl(ticket)
    }
    // Checks the saved snapshot again: the program must be ACTIVE and its session must still be
    // the one being started.
    private suspend fun retryStart(
        expected: ProgramScope?,
        failure: ProgramState.Failed,
        intent: ProgramIntent.Start,
    ): Boolean {
        val snapshot = failure.snapshot ?: return false
        val ticket = synchronized(lock) {
            if (!isRetryCurrentLocked(expected, failure)) return false
            val program =
                snapshot.activeProgram ?: return false
            if (
                program.state != "ACTIVE" || program.session.id != intent.sessionId
            ) return false
            StartTicket(
                scope = failure.scope,
                epoch = epoch,
                operation = ++operation,
                boundary = boundaryFor(failure.scope),
                snapshot = snapshot,
                intent = intent,
            ).also { mutableState.value = ProgramState.Loading(failure.scope, snapshot) }
        }
        return performStart(ticket)
    }
    // Any IllegalArgumentException from requireValid inside validatedResponse becomes an
    // InvalidResponse ApiException, which failureFor maps to INVALID_RESPONSE that needs a
    // refresh.
    private suspend fun performStart(ticket: StartTicket): Boolean = try {
        val execution = validatedResponse {
            ticket.boundary.startSession(
                ticket.scope.athleteId,
                ticket.scope.generation,
                ticket.intent.sessionId,
            ).requireValid(ticket.intent.sessionId)
        }
        finish(ticket, ProgramSnapshot(ticket.snapshot.activeProgram, execution))
    } catch (cause: CancellationException) {
        // Cancellation before finishing restores the snapshot from before the start as a retryable
        // failure.
        fail(ticket, ticket.snapshot, ticket.intent, ProgramFailure.RETRY, false)
        throw cause
    } catch (cause: ApiException) {
        val failure = failureFor(cause)
        fail(ticket, ticket.snapshot, ticket.intent, failure, failure != ProgramFailure.RETRY)
    } catch (_: IllegalArgumentException) {
        fail(ticket, ticket.snapshot, ticket.intent, ProgramFailure.INVALID_RESPONSE, true)
    }
    // Works in two steps: it sends the control, then reloads the program, because an acknowledged
    // control makes the old snapshot out of date.
    private suspend fun performControl(ticket: ControlTicket): Boolean {
        // Once the server acknowledged the control, the old snapshot is stale.
        var acknowledged = false
        return try {
            // PAUSE asks for the status "PAUSED"; any other kind asks for "ACTIVE".
            val status = if (ticket.intent.kind == ProgramControlKind.PAUSE) "PAUSED" else "ACTIVE"
            val result = ticket.boundary.control(
                ticket.scope.athleteId,
                ticket.scope.generation,
                status,
                ticket.intent.request,
            )
            validateControlResponse(ticket, result, status)
            synchronized(lock) {
                // If the ticket went stale after the server answered, it returns false without
                // emitting an event or changing state.
                if (!isCurrent(ticket)) return false
                acknowledged = true
                val event = ProgramAcknowledgement(
                    ++acknowledgement,
                    ticket.scope,
                    ticket.intent.kind,
                    result.revision,
                )
                // The result of tryEmit is ignored, so a full buffer drops the event without any
                // error.
                mutableAcknowledgements.tryEmit(event)
                // Clears the program and marks the control AcknowledgedReloadRequired. This is not
                // Idle, so loads and new actions stay blocked until the reload below ends.
                mutableState.value = ProgramState.Ready(
                    ticket.scope,
                    ProgramSnapshot(activeProgram = null),
                    ControlStatus.AcknowledgedReloadRequired(ticket.intent.kind, event.id),
                )
            }
            // The reload reuses the same ticket without increasing operation, so its result can
            // still be written.
            val authoritative = validateProgramResponse(
                ticket,
                ticket.boundary.activeProgram(
                    ticket.scope.athleteId,
                    ticket.scope.generation,
                ),
            )
            finish(ticket, ProgramSnapshot(authoritative))
        } catch (cause: CancellationException) {
            // After acknowledgement the failure stores no snapshot and needs a refresh, so retry()
            // refuses it and only load can recover.
            fail(
                ticket,
                snapshot = if (acknowledged) null else ticket.snapshot,
                intent = ticket.intent,
                failure = ProgramFailure.RETRY,
                refreshRequired = acknowledged,
            )
            throw cause
        } catch (cause: ApiException) {
            val failure = failureFor(cause)
            fail(
                ticket,
                snapshot = if (acknowledged) null else ticket.snapshot,
                intent = ticket.intent,
                failure = failure,
                refreshRequired = acknowledged || failure != ProgramFailure.RETRY,
            )
        } catch (_: IllegalArgumentException) {
            fail(
                ticket,
                snapshot = if (acknowledged) null else ticket.snapshot,
                intent = ticket.intent,
                failure = ProgramFailure.INVALID_RESPONSE,
                refreshRequired = true,
            )
        }
    }
    // A null program means there is no active program and passes through without checks.
    private fun validateProgramResponse(
        ticket: Ticket,
        program: SoloVbtProgramRead?,
    ): SoloVbtProgramRead? {
        if (program != null) {
            try {
                validateProgram(program, ticket.scope.isDemo)
            } catch (_: IllegalArgumentException) {
                throw ApiException(ApiError.InvalidResponse(null))
            }
        }
        return program
    }
    // The response must be for the same assignment, and its revision must not be older. For
    // example, with snapshot revision 7, a response with revision 6 is refused while 7 or 8 is
    // accepted.
    private fun validateControlResponse(
        ticket: ControlTicket,
        response: ProgramControlRead,
        target: String,
    ) {
        try {
            validateControl(response, target)
            val expectedProgram = ticket.snapshot.activeProgram
                ?: throw IllegalArgumentException("Missing control target")
            require(response.assignmentId == expectedProgram.assignmentId)
            require(response.revision >= expectedProgram.revision)
        } catch (_: IllegalArgumentException) {
            throw ApiException(ApiError.InvalidResponse(null))
        }
    }
    // Turns argument failures from the block into an InvalidResponse ApiException, so they go
    // through failureFor.
    private inline fun <T> validatedResponse(block: () -> T): T = try {
        block()
    } catch (_: IllegalArgumentException) {
        throw ApiException(ApiError.InvalidResponse(null))
    }
    // Writes Ready only if the ticket is still current; otherwise it returns false and leaves the
    // newer state alone.
    private fun finish(ticket: Ticket, snapshot: ProgramSnapshot): Boolean = synchronized(lock) {
        if (!isCurrent(ticket)) return false
        mutableState.value = ProgramState.Ready(ticket.scope, snapshot)
        true
    }
    // Always returns false. A stale ticket changes nothing, and a retained control failure takes
    // priority over a new Load failure.
    private fun restoreLoadFailure(
        ticket: LoadTicket,
        failure: ProgramFailure,
        refreshRequired: Boolean,
    ): Boolean {
        synchronized(lock) {
            if (isCurrent(ticket)) {
                ticket.retainedControlFailure?.let { mutableState.value = it }
                    ?: run {
                        mutableState.value = ProgramState.Failed(
                            ticket.scope,
                            ticket.previous,
                            ProgramIntent.Load,
                            failure,
                            refreshRequired,
                        )
                    }
            }
        }
        return false
    }
    // Always returns false, and records the failure only for a current ticket.
    private fun fail(
        ticket: Ticket,
        snapshot: ProgramSnapshot?,
        intent: ProgramIntent,
        failure: ProgramFailure,
        refreshRequired: Boolean,
    ): Boolean {
        synchronized(lock) {
            if (isCurrent(ticket)) {
                mutableState.value = ProgramState.Failed(
                    ticket.scope,
                    snapshot,
                    intent,
                    failure,
                    refreshRequired,
                )
            }
        }
        return false
    }
    // Compares the live state with the captured failure, so any state change between retry's two
    // locked sections cancels the retry.
    private fun isRetryCurrentLocked(
        expected: ProgramScope?,
        failure: ProgramState.Failed,
    ) = scope == expected &&
        mutableState.value == failure &&
        !failure.refreshRequired
    // Loading and any Ready state whose control is not Idle block new loads.
    private fun isBusyLocked(): Boolean {
        val value = mutableState.value
        return value is ProgramState.Loading ||
            (value is ProgramState.Ready && value.control != ControlStatus.Idle)
    }
    // Chooses the snapshot to keep visible during a load; before any scope is set there is none.
    private fun previousSnapshotLocked(): ProgramSnapshot? = when (val value = mutableState.value) {
        is ProgramState.Ready -> value.snapshot
        is ProgramState.Loading -> value.previous
        is ProgramState.Failed -> value.snapshot
        ProgramState.Unconfigured -> null
    }
    // The choice of demo or real boundary depends only on the scope's isDemo flag.
    private fun boundaryFor(scope: ProgramScope) =
        if (scope.isDemo) demoBoundaryFactory(scope) else realBoundaryFactory(scope)
    // A ticket goes stale once the scope changes or a newer operation starts.
    private fun isCurrent(ticket: Ticket) =
        scope == ticket.scope &&
            epoch == ticket.epoch &&
            operation == ticket.operation
    // Kinds not listed here map to REFRESH, which load and control mark as needing a refresh
    // because it is not RETRY.
    private fun failureFor(error: ApiException): ProgramFailure = when (error.error) {
        is ApiError.Decoding, is ApiError.InvalidResponse -> ProgramFailure.INVALID_RESPONSE
        is ApiError.Transport, is ApiError.Server -> ProgramFailure.RETRY
        is ApiError.Unauthorized -> ProgramFailure.UNAUTHORIZED
        else -> ProgramFailure.REFRESH
    }
}
