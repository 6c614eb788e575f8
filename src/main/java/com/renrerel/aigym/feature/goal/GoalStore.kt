/*
 * Loads and restarts an athlete's goal through a GoalBoundary and publishes progress as a
 * StateFlow of State. Each operation first takes a ticket under the lock, recording the scope, the
 * epoch and a freshly incremented operation counter. It then calls the boundary outside the lock
 * and applies the outcome only if isCurrent still matches that ticket. configure and invalidate
 * advance both counters and reset to Idle, so any in-flight result is dropped. A submitted Request
 * stays in pending across failures, so a retry resends the same idempotency key.
 */
package com.renrerel.aigym.feature.goal

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The boundary is built per ticket from the factory chosen by the scope's isDemo flag.
 * newIdempotencyKey runs once per new submit, and retry reuses the stored key.
 */
class GoalStore(
    private val realBoundaryFactory: (GoalStore.Scope) -> GoalBoundary,
    private val demoBoundaryFactory: (GoalStore.Scope) -> GoalBoundary,
    private val newIdempotencyKey: () -> String = { UUID.randomUUID().toString() },
) : ScopeInvalidator {
    private val lock = Any()
    private val mutableState = MutableStateFlow<State>(State.Idle)

    private var scope: Scope? = null
    // epoch advances only when the scope is replaced or cleared, while operation also advances for
    // each load, submit and retry; a ticket is current only if both still match.
    private var epoch = 0L
    private var operation = 0L
    // Request that is in flight or awaiting retry; while non-null, submit returns Failed.
    private var pending: Request? = null
    private var lastData: GoalLoad? = null

    val state: StateFlow<State> = mutableState.asStateFlow()

    fun configure(next: Scope) {
        synchronized(lock) {
            // Configuring an equal scope is a no-op, so cached data and any in-flight operation
            // survive; a Scope differing only in generation counts as a new scope.
            if (scope == next) return
            scope = next
            epoch += 1
            operation += 1
            pending = null
            lastData = null
            mutableState.value = State.Idle
        }
    }

    override fun invalidateForSessionGeneration(generation: Long) {
        // The generation argument is not used; every such call clears the store.
        invalidate()
    }

    fun invalidate() {
        synchronized(lock) {
            scope = null
            epoch += 1
            operation += 1
            pending = null
            lastData = null
            mutableState.value = State.Idle
        }
    }

    suspend fun load(expectedScope: Scope? = null): Boolean {
        val ticket = synchronized(lock) {
            val activeScope = scope ?: return false
            if (expectedScope != null && activeScope != expectedScope) return false
            // A load is refused while the state shows Loading or Submitting.
            if (mutableState.value is State.Submitting || mutableState.value is State.Loading) return false
            val next = LoadTicket(
                scope = activeScope,
                epoch = epoch,
                operation = ++operation,
                boundary = boundaryFor(activeScope),
                previous = lastData,
                pendingKind = (mutableState.value as? State.Failed)?.kind ?: FailureKind.RETRY,
            )
            // Loading carries the last data so it can still be shown during the reload.
            mutableState.value = State.Loading(activeScope, lastData)
            next
        }
        return try {
            val data = ticket.boundary.load(ticket.scope.athleteId, ticket.scope.generation)
            synchronized(lock) {
                // A stale ticket returns false without touching state, because a newer scope or
                // operation now owns it.
                if (!isCurrent(ticket)) return false
                lastData = data
                // A successful load drops any pending request, so a failed restart can no longer
                // be retried after a reload.
                pending = null
                mutableState.value = State.Ready(ticket.scope, data)
            }
            true
        } catch (error: CancellationException) {
            synchronized(lock) {
                if (isCurrent(ticket)) restoreAfterLoadFailureLocked(ticket)
            }
            throw error
        } catch (_: ApiException) {
            synchronized(lock) {
                if (isCurrent(ticket)) restoreAfterLoadFailureLocked(ticket)
            }
            false
        }
    }

    suspend fun submit(expectedScope: Scope, goal: Goal): Result {
        val ticket = synchronized(lock) {
            val activeScope = scope ?: return Result.ScopeChanged
            if (activeScope != expectedScope) return Result.ScopeChanged
            // Submitting requires Ready; Loading or Submitting yield Busy, and Idle, Failed or
            // LoadFailed yield Failed.
            val current = mutableState.value as? State.Ready ?: return when (mutableState.value) {
                is State.Submitting -> Result.Busy
                is State.Loading -> Result.Busy
                else -> Result.Failed
            }
            if (current.data.currentGoal == goal) return Result.Unchanged
            // The goal must be one the loaded data lists as supported.
            if (goal !in current.data.supportedGoals || pending != null) return Result.Failed
            // A fresh key per new submit; the Request keeps it for any retry.
            val request = Request(goal, newIdempotencyKey())
            pending = request
            val next = SubmitTicket(
                scope = activeScope,
                epoch = epoch,
                operation = ++operation,
                boundary = boundaryFor(activeScope),
                data = current.data,
                request = request,
            )
            mutableState.value = State.Submitting(activeScope, current.data, request)
            next
        }
        return perform(ticket)
    }

    suspend fun retry(expectedScope: Scope): Result {
        val ticket = synchronized(lock) {
            val activeScope = scope ?: return Result.ScopeChanged
            if (activeScope != expectedScope) return Result.ScopeChanged
            val failed = mutableState.value as? State.Failed ?: return Result.Failed
            // Only a RETRY failure whose request is still the pending one is resent. A REFRESH
            // failure needs refreshAfterConflict and then a new submit.
            if (failed.kind != FailureKind.RETRY || pending != failed.request) return Result.Failed
            val next = SubmitTicket(
                scope = activeScope,
                epoch = epoch,
                operation = ++operation,
                boundary = boundaryFor(activeScope),
                data = failed.data,
                request = failed.request,
            )
            mutableState.value = State.Submitting(activeScope, failed.data, failed.request)
            next
        }
        return perform(ticket)
    }

    // On success this returns to Ready and clears pending; on failure the earlier Failed state is
    // restored when possible.
    suspend fun refreshAfterConflict(expectedScope: Scope): Boolean = load(expectedScope)

    private suspend fun perform(ticket: SubmitTicket): Result {
        val body = GoalRestartRequest(
            goal = ticket.request.goal,
            idempotencyKey = ticket.request.idempotencyKey,
        ).also { it.requireValid() }
        return try {
            val response = ticket.boundary.restart(
                athleteId = ticket.scope.athleteId,
                request = body,
                expectedSessionGeneration = ticket.scope.generation,
            )
            try {
                // A response that fails its checks is recorded as a REFRESH failure rather than as
                // a completed restart.
                response.requireValid(ticket.request.goal)
            } catch (_: IllegalArgumentException) {
                return fail(ticket, FailureKind.REFRESH)
            }
            synchronized(lock) {
                // If the scope or operation changed meanwhile, the server-side restart is not
                // reflected here and ScopeChanged is returned.
                if (!isCurrent(ticket)) return Result.ScopeChanged
                pending = null
                // After a restart, currentGoal is cleared while supportedGoals stays. Submitting
                // the same goal again is therefore not reported as Unchanged.
                val data = ticket.data.copy(currentGoal = null)
                lastData = data
                mutableState.value = State.Ready(ticket.scope, data)
                Result.Completed
            }
        } catch (error: CancellationException) {
            synchronized(lock) {
                if (isCurrent(ticket)) {
                    // Cancellation mid-request becomes a RETRY failure with the same request, so
                    // retry can resend the identical idempotency key.
                    pending = ticket.request
                    lastData = ticket.data
                    mutableState.value = State.Failed(
                        ticket.scope,
                        ticket.data,
                        ticket.request,
                        FailureKind.RETRY,
                    )
                }
            }
            throw error
        } catch (error: ApiException) {
            // Transport and server errors map to RETRY; every other ApiError maps to REFRESH.
            fail(ticket, error.failureKind())
        }
    }

    // The request stays pending and the pre-submit data is restored, so retry or a later failed
    // load can rebuild this Failed state.
    private fun fail(ticket: SubmitTicket, kind: FailureKind): Result = synchronized(lock) {
        if (!isCurrent(ticket)) return Result.ScopeChanged
        pending = ticket.request
        lastData = ticket.data
        mutableState.value = State.Failed(ticket.scope, ticket.data, ticket.request, kind)
        Result.Failed
    }

    // Must be called while holding the lock.
    private fun restoreAfterLoadFailureLocked(ticket: LoadTicket) {
        val retainedPending = pending
        // Example: in Failed(RETRY), load moves to Loading; a transport error then restores
        // Failed(RETRY) with the same request. Without a pending request or earlier data, the
        // result is LoadFailed.
        if (retainedPending != null && ticket.previous != null) {
            lastData = ticket.previous
            mutableState.value = State.Failed(
                scope = ticket.scope,
                data = ticket.previous,
                request = retainedPending,
                kind = ticket.pendingKind,
            )
        } else {
            mutableState.value = State.LoadFailed(ticket.scope, ticket.previous)
        }
    }

    private fun boundaryFor(value: Scope): GoalBoundary {
        val factory = if (value.isDemo) demoBoundaryFactory else realBoundaryFactory
        return factory(value)
    }

    // A ticket is stale once the scope changed or a newer operation has started.
    private fun isCurrent(ticket: Ticket): Boolean =
        scope == ticket.scope && epoch == ticket.epoch && operation == ticket.operation

    // The three values that isCurrent compares against the store's live fields.
    private interface Ticket {
        val scope: Scope
        val epoch: Long
        val operation: Long
    }

    // previous and pendingKind are read only when the load fails.
    private data class LoadTicket(
        override val scope: Scope,
        override val epoch: Long,
        override val operation: Long,
        val boundary: GoalBoundary,
        val previous: GoalLoad?,
        val pendingKind: FailureKind,
    ) : Ticket

    // data is the snapshot taken before submitting and is restored on any failure.
    private data class SubmitTicket(
        override val scope: Scope,
        override val epoch: Long,
        override val operation: Long,
        val boundary: GoalBoundary,
        val data: GoalLoad,
        val request: Request,
    ) : Ticket

    // Data-class equality covers all four fields. Construction throws IllegalArgumentException for
    // a blank account, a negative generation or a non-canonical athleteId.
    data class Scope(
        val accountId: String,
        val athleteId: String,
        val generation: Long,
        val isDemo: Boolean,
    ) {
        init {
            require(accountId.isNotBlank())
            require(generation >= 0)
            require(canonicalUuid(athleteId))
        }
    }

    data class Request(val goal: Goal, val idempotencyKey: String)

    // Every non-Idle state carries the scope it belongs to, and Failed always carries the request
    // that retry may resend.
    sealed interface State {
        data object Idle : State
        data class Loading(val scope: Scope, val previous: GoalLoad?) : State
        data class Ready(val scope: Scope, val data: GoalLoad) : State
        data class Submitting(val scope: Scope, val data: GoalLoad, val request: Request) : State
        data class Failed(
            val scope: Scope,
            val data: GoalLoad,
            val request: Request,
            val kind: FailureKind,
        ) : State
        data class LoadFailed(val scope: Scope, val previous: GoalLoad?) : State
    }

    // RETRY allows resending the same request; REFRESH requires a reload first.
    enum class FailureKind { RETRY, REFRESH }

    // Completed means the restart was applied; ScopeChanged also covers a stale ticket.
    enum class Result {
        Completed,
        Unchanged,
        Failed,
        Busy,
        ScopeChanged,
    }
}

internal fun ApiException.failureKind(): GoalStore.FailureKind = when (error) {
    is ApiError.Transport,
    is ApiError.Server,
    -> GoalStore.FailureKind.RETRY
    else -> GoalStore.FailureKind.REFRESH
}

// True only when the value parses as a UUID and round-trips to the same text, ignoring case.
private fun canonicalUuid(value: String): Boolean = runCatching {
    value.equals(UUID.fromString(value).toString(), ignoreCase = true)
}.getOrDefault(false)
