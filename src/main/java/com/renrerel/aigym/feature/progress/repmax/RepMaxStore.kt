/*
 * Drives one rep-max attempt through start, capture, delivery, review and confirm or discard, and
 * publishes the outcome as a `State` flow plus a presentation-open flag. Every mutable field is
 * read and written under `lock`. Each action snapshots an `Operation` under the lock, runs the
 * boundary or capture call outside it, then takes the lock again and publishes only if
 * `current(op)` still holds; otherwise it returns `ScopeChanged`. `configure` must run first, and
 * until it does every action returns `Unavailable`. A failed or interrupted action keeps its
 * request, including the idempotency key, in `pending`, so a retry resends the same key.
 */
package com.renrerel.aigym.feature.progress.repmax

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * `configure` picks the demo or the real boundary factory by `Scope.isDemo`, and `captureForScope`
 * is used for both kinds of scope. By default `newIdempotencyKey` yields a random UUID string, and
 * it is called only when a fresh request is built, never on a retry that reuses a kept intent.
 */
class RepMaxStore(
    private val realBoundaryForScope: (Scope) -> RepMaxBoundary,
    private val demoBoundaryFactory: (Scope) -> RepMaxBoundary,
    private val captureForScope: (Scope) -> RepMaxCapturePort,
    private val newIdempotencyKey: () -> String = { UUID.randomUUID().toString() },
) : ScopeInvalidator {
    // `configure` compares scopes with data-class equality over all four fields, so a new
    // `generation` alone counts as a different scope and resets the attempt.
    data class Scope(
        val accountId: String,
        val athleteId: String,
        val generation: Long,
        val isDemo: Boolean,
    )

    // The kind is chosen as follows: `Transient` comes from transport or server errors, `Rejected`
    // from any other failure, and `ConflictRefreshRequired` from a 409 client rejection.
    // `TerminalDelivery` comes from a terminal delivery failure or a terminal recovered capture,
    // and `InvalidResponse` from a read that fails local validation.
    enum class ErrorKind {
        Transient,
        Rejected,
        ConflictRefreshRequired,
        TerminalDelivery,
        InvalidResponse,
    }

    // Carried inside `State.Error` as a hint for the caller. The store never acts on it; each
    // value names the public method meant to follow.
    enum class Recovery {
        RetryStart,
        RetryDelivery,
        RetryConfirm,
        RetryDiscard,
        RefreshAttempt,
        Restart,
    }

    // `Unavailable` means no usable scope with no particular scope expected. `ScopeChanged` means
    // the caller's expected scope differs, or the scope moved on while a call was suspended.
    sealed interface Result {
        data object Success : Result
        data object Busy : Result
        data object ScopeChanged : Result
        data object Unavailable : Result
        data object InvalidState : Result
        data object Failed : Result
    }

    // `Recording` and `CapturePending` block `close`, while `Starting`, `Uploading` and a busy
    // `Reviewing` count as busy and block most other actions.
    sealed interface State {
        data object IdleRules : State
        /**
         * Set while `boundary.start` and `capture.begin` run. If cancellation leaves it in place,
         * `restoreLocked` turns it into a retryable start error.
         */
        data object Starting : State
        data class Recording(val attempt: RepMaxAttemptRead) : State
        /**
         * Reached when `capture.begin` is cancelled, when cancelling a recording is interrupted,
         * or when a STARTED attempt is recovered or refreshed. `cancelRecording` accepts it.
         */
        data class CapturePending(val attempt: RepMaxAttemptRead) : State
        /**
         * The only state `retryPendingDelivery` accepts. It is set when delivery fails without
         * being terminal, when delivery is cancelled, or when the server still reports STARTED or
         * UPLOADED without a source set.
         */
        data class DeliveryPending(val attempt: RepMaxAttemptRead) : State
        /**
         * Marks delivery or cancellation as in flight; `busy()` reports true for it.
         */
        data class Uploading(val attempt: RepMaxAttemptRead) : State
        /**
         * While `busy` is true, `confirm`, `discard` and `refreshAttempt` refuse to start another
         * request for the same attempt.
         */
        data class Reviewing(
            val attempt: RepMaxAttemptRead,
            val busy: Boolean = false,
        ) : State
        /**
         * Holds the confirm response from this store's own `confirm` call. `AlreadyConfirmed` is
         * used instead when a start, delivery, review or recovery read reports CONFIRMED.
         */
        data class Confirmed(val value: RepMaxAttemptConfirmRead) : State
        data object AlreadyConfirmed : State
        data object Discarded : State
        data class Error(
            val kind: ErrorKind,
            val message: String,
            val recovery: Recovery,
        ) : State
    }

    // The single action whose request must survive a failure so a retry reuses its idempotency
    // key. It is cleared on success, refresh, `restart`, `resetAfterTerminal`, recovery and scope
    // changes.
    private sealed interface PendingIntent {
        data class Start(val request: RepMaxAttemptStartCreate) : PendingIntent
        data class Confirm(
            val attempt: RepMaxAttemptRead,
            val request: RepMaxAttemptConfirmCreate,
        ) : PendingIntent

        data class Discard(
            val attempt: RepMaxAttemptRead,
            val request: RepMaxAttemptDiscardCreate,
        ) : PendingIntent

        /**
         * Set only by `cancelFailure`, so that `cancelRecording` or `discard` can resume from an
         * `Error` state.
         */
        data class Cancel(val attempt: RepMaxAttemptRead) : PendingIntent
    }

    // A snapshot taken under the lock, so that the suspended work keeps using the boundary and
    // capture it started with even if `configure` swaps them.
    private data class Operation(
        val scope: Scope,
        val boundary: RepMaxBoundary,
        val capture: RepMaxCapturePort,
        val epoch: Long,
    )

    // Guards `scope`, `boundary`, `capture`, `epoch`, `pending`, `reviewRequired` and all writes
    // to both flows.
    private val lock = Any()
    private val mutableState = MutableStateFlow<State>(State.IdleRules)
    // Set only by `open` and recovery, and cleared by `close`, `resetAfterTerminal`, `configure`
    // and invalidation.
    private val mutablePresentationOpen = MutableStateFlow(false)
    val state: StateFlow<State> = mutableState.asStateFlow()
    val presentationOpen: StateFlow<Boolean> = mutablePresentationOpen.asStateFlow()

    private var scope: Scope? = null
    private var boundary: RepMaxBoundary? = null
    private var capture: RepMaxCapturePort? = null
    // Bumped by every real reconfiguration and every invalidation. Example: configure(A) gives
    // epoch 1 and an operation captures 1; configure(B) gives 2, configure(A) gives 3; the scope
    // equals A again, but 3 ≠ 1, so the old operation is stale.
    private var epoch = 0L
    private var pending: PendingIntent? = null
    // Set after a 409 on a confirm, discard or cancel. It blocks `confirm` and `discard` until
    // `publishReviewed` clears it after a successful `refreshAttempt`.
    private var reviewRequired = false

    // Calling this again with an equal scope returns early, so repeated configuration does not
    // wipe an attempt in progress. A different scope drops the attempt, its intent and its flags.
    fun configure(next: Scope) {
        synchronized(lock) {
            if (scope == next) return
            epoch += 1L
            scope = next
            boundary = if (next.isDemo) demoBoundaryFactory(next) else realBoundaryForScope(next)
            capture = captureForScope(next)
            pending = null
            reviewRequired = false
            mutablePresentationOpen.value = false
            mutableState.value = State.IdleRules
        }
    }

    // The `generation` argument is not compared; every call clears the scope, so later actions
    // return `Unavailable` until `configure` runs again.
    override fun invalidateForSessionGeneration(generation: Long) {
        synchronized(lock) {
            epoch += 1L
            scope = null
            boundary = null
            capture = null
            pending = null
            reviewRequired = false
            mutablePresentationOpen.value = false
            mutableState.value = State.IdleRules
        }
    }

    // Checks only the scope. It works in any state, including `Error`.
    fun open(expectedScope: Scope? = null): Result = synchronized(lock) {
        checkedScope(expectedScope) ?: return scopeResult(expectedScope)
        mutablePresentationOpen.value = true
        return Result.Success
    }

    // Refuses while a recording is live or its capture start is unresolved, or while any request
    // is in flight, so the sheet cannot be closed mid-action.
    fun close(expectedScope: Scope? = null): Result = synchronized(lock) {
        checkedScope(expectedScope) ?: return scopeResult(expectedScope)
        val current = mutableState.value
        if (current is State.Recording || current is State.CapturePending || busy()) return Result.Busy
        mutablePresentationOpen.value = false
        return Result.Success
    }

    // Runs in three phases: reserve a request under the lock, call `boundary.start`, then begin
    // capture. A failure in any phase leaves the `Start` intent in place, so `retryStart` resends
    // the same key.
    suspend fun start(loadKg: BigDecimal, expectedScope: Scope? = null): Result {
        val (op, request) = synchronized(lock) {
            val op = operation(expectedScope) ?: return scopeResult(expectedScope)
            // Operator precedence reads this as busy OR (not idle AND no kept `Start`), so a start
            // is allowed from `IdleRules`, or from an `Error` that kept a `Start` intent.
            if (busy() || mutableState.value !is State.IdleRules &&
                pending !is PendingIntent.Start
            ) return Result.InvalidState
            val current = pending as? PendingIntent.Start
            var request = current?.request
            // A retry must use the same load, because the kept key belongs to that request.
            // `compareTo` ignores scale, so a kept 100 and a new 100.00 match, while 102.5 returns
            // `InvalidState`.
            if (request != null && request.loadKg.compareTo(loadKg) != 0) {
                return Result.InvalidState
            }
            if (request == null) {
                request = RepMaxAttemptStartCreate(loadKg, newIdempotencyKey())
                pending = PendingIntent.Start(request)
            }
            // Setting this before suspending makes `busy()` true, so a concurrent `start` returns
            // `InvalidState` instead of sending a second request.
            mutableState.value = State.Starting
            op to request
        }
        return try {
            val read = op.boundary.start(op.scope.athleteId, request, op.scope.generation)
            synchronized(lock) {
                if (!current(op)) return Result.ScopeChanged
                // The start response is checked before anything is published. A read that fails
                // the lifecycle rules ends in `Error` with `Restart`, and the `Start` intent is
                // not cleared here.
                if (!validLifecycleAttempt(read)) return failLocked(
                    ErrorKind.InvalidResponse,
                    "Не удалось подготовить попытку",
                    Recovery.Restart,
                )
                // A status other than STARTED means the server has already moved past this
                // attempt, for example when a reused key returns an earlier result. The store
                // jumps straight to the matching state and skips capture.
                if (read.status != RepMaxAttemptStatus.STARTED) {
                    return when (read.status) {
                        RepMaxAttemptStatus.UPLOADED -> {
                            pending = null
                            mutableState.value = State.Reviewing(read)
                            Result.Success
                        }

                        RepMaxAttemptStatus.CONFIRMED -> {
                            pending = null
                            mutableState.value = State.AlreadyConfirmed
                            Result.Success
                        }

                        RepMaxAttemptStatus.DISCARDED -> {
                            pending = null
                            mutableState.value = State.Discarded
                            Result.Success
                        }

                        // This branch exists only so the `when` is exhaustive, since the enclosing
                        // check has already excluded STARTED.
                        RepMaxAttemptStatus.STARTED -> Result.Failed
                    }
                }
            }
            // Runs outside the lock. Cancellation here publishes `CapturePending` before
            // rethrowing, and the outer handler then leaves that state alone because it only
            // restores `Starting`.
            val captured = try {
                op.capture.begin(op.scope, read)
            } catch (cancelled: CancellationException) {
                synchronized(lock) {
                    if (current(op)) {
                        mutableState.value = State.CapturePending(read)
                    }
                }
                throw cancelled
            }
            synchronized(lock) {
                if (!current(op)) return Result.ScopeChanged
                // A `false` from `begin` is a refusal rather than an exception, so it becomes
                // `Rejected` with `Restart` instead of a retryable start error.
                if (!captured) return failLocked(
                    ErrorKind.Rejected,
                    "Не удалось начать запись",
                    Recovery.Restart,
                )
                // The key is consumed once recording starts, so later failures cannot resend this
                // start.
                pending = null
                mutableState.value = State.Recording(read)
                Result.Success
            }
        } catch (cancelled: CancellationException) {
            // Only a state still at `Starting` is rewritten, through `restoreLocked`, into a
            // `Transient` error with `RetryStart`.
            restoreStartingIfCurrent(op)
            throw cancelled
        } catch (error: Throwable) {
            // A 409 here keeps `reviewRequired` false because the intent is a `Start`, so the hint
            // stays `RetryStart`.
            failStart(op, error)
        }
    }

    // Reads the kept load and passes it back to `start`, which re-checks the state under its own
    // lock and reuses the kept request and key.
    suspend fun retryStart(expectedScope: Scope? = null): Result {
        val loadKg = synchronized(lock) {
            operation(expectedScope) ?: return scopeResult(expectedScope)
            val start = pending as? PendingIntent.Start ?: return Result.InvalidState
            start.request.loadKg
        }
        return start(loadKg, expectedScope = expectedScope)
    }

    suspend fun retryRetainedStart(expectedScope: Scope? = null): Result =
        retryStart(expectedScope)

    // Moving to `Uploading` before suspending means a second call sees a state other than
    // `Recording` and returns `InvalidState`.
    suspend fun finishRecording(expectedScope: Scope? = null): Result {
        val (op, attempt) = synchronized(lock) {
            val op = operation(expectedScope) ?: return scopeResult(expectedScope)
            val current = mutableState.value as? State.Recording ?: return Result.InvalidState
            mutableState.value = State.Uploading(current.attempt)
            op to current.attempt
        }
        return finish(op, attempt, retry = false)
    }

    // Identical to `finishRecording` except that delivery goes through `capture.retry` rather than
    // `capture.finish`.
    suspend fun retryPendingDelivery(expectedScope: Scope? = null): Result {
        val (op, attempt) = synchronized(lock) {
            val op = operation(expectedScope) ?: return scopeResult(expectedScope)
            val current = mutableState.value as? State.DeliveryPending ?: return Result.InvalidState
            mutableState.value = State.Uploading(current.attempt)
            op to current.attempt
        }
        return finish(op, attempt, retry = true)
    }

    // Stops capture first and then discards the attempt on the server. If either step fails,
    // `cancelFailure` stores a `Cancel` intent so the whole sequence can run again from `Error`.
    suspend fun cancelRecording(expectedScope: Scope? = null): Result {
        val (op, attempt) = synchronized(lock) {
            val op = operation(expectedScope) ?: return scopeResult(expectedScope)
            val current = mutableState.value
            val attempt = when (current) {
                is State.Recording -> current.attempt
                is State.CapturePending -> current.attempt
                is State.Error -> (pending as? PendingIntent.Cancel)?.attempt
                    ?: return Result.InvalidState
                else -> return Result.InvalidState
            }
            // `Uploading` makes the store busy while capture stops, so `close` and other actions
            // are refused.
            mutableState.value = State.Uploading(attempt)
            op to attempt
        }
        try {
            op.capture.cancel(op.scope, attempt)
        } catch (cancelled: CancellationException) {
            // After cancellation the attempt is still live on the server, so the state returns to
            // `CapturePending`, where `cancelRecording` can be called again.
            restoreCapturePending(op, attempt)
            throw cancelled
        } catch (error: Throwable) {
            return cancelFailure(op, attempt, error)
        }
        return try {
            // Passing `existing = null` builds a fresh discard key. A `Discard` intent kept from
            // an earlier try is not reused on this path.
            discardAttempt(op, attempt, existing = null)
        } catch (cancelled: CancellationException) {
            restoreCapturePending(op, attempt)
            throw cancelled
        } catch (error: Throwable) {
            cancelFailure(op, attempt, error)
        }
    }

    // Reloads the attempt from the server and publishes its current status. `previous` is kept so
    // that cancellation can put back exactly the state that was there before.
    suspend fun refreshAttempt(expectedScope: Scope? = null): Result {
        val (op, attempt, previous) = synchronized(lock) {
            val op = operation(expectedScope) ?: return scopeResult(expectedScope)
            if (busy()) return Result.Busy
            val current = mutableState.value
            val attempt = when (current) {
                is State.Reviewing -> current.attempt
                is State.DeliveryPending -> current.attempt
                is State.Error -> when (val action = pending) {
                    is PendingIntent.Confirm -> action.attempt
                    is PendingIntent.Discard -> action.attempt
                    else -> return Result.InvalidState
                }

                else -> return Result.InvalidState
            }
            // Shown as busy so that `confirm` and `discard` wait. The state is always `Reviewing`,
            // even when the refresh started from `DeliveryPending` or `Error`.
            mutableState.value = State.Reviewing(attempt, busy = true)
            Triple(op, attempt, current)
        }
        return try {
            val read = op.boundary.review(op.scope.athleteId, attempt.id, op.scope.generation)
            synchronized(lock) {
                if (!current(op)) return Result.ScopeChanged
                // A reply for another attempt id, another binding id or another load is rejected
                // rather than shown.
                if (!sameAttempt(attempt, read)) return failLocked(
                    ErrorKind.InvalidResponse,
                    "Не удалось обновить попытку",
                    Recovery.Restart,
                )
                // Success clears `pending` and `reviewRequired`, so any kept confirm or discard
                // key is dropped and the next action builds a new request.
                publishReviewed(op, read)
            }
        } catch (cancelled: CancellationException) {
            restoreState(op, previous)
            throw cancelled
        } catch (error: Throwable) {
            // A 409 here sets `reviewRequired` only if a non-start intent is kept, for example
            // when refreshing from a confirm error.
            failFrom(op, error, Recovery.RefreshAttempt, "Не удалось обновить попытку")
        }
    }

    suspend fun confirm(
        confirmedReps: Int?,
        declaredNearFailure: Boolean,
        expectedScope: Scope? = null,
    ): Result {
        // A confirmation is accepted only when near failure is declared, which is why the request
        // below always sends `true`.
        if (!declaredNearFailure) return Result.InvalidState
        val (op, attempt, request) = synchronized(lock) {
            val op = operation(expectedScope) ?: return scopeResult(expectedScope)
            val current = when (val state = mutableState.value) {
                is State.Reviewing -> state
                is State.Error -> {
                    val pendingConfirm = pending as? PendingIntent.Confirm
                        ?: return Result.InvalidState
                    // From an error, the kept confirm intent rebuilds a non-busy review of the
                    // same attempt, so the retry passes the busy check.
                    State.Reviewing(pendingConfirm.attempt)
                }

                else -> return Result.InvalidState
            }
            // A pending conflict forces `refreshAttempt` first, so the request does not go out
            // with a revision already known to be outdated.
            if (current.busy || reviewRequired) return Result.Busy
            if (!actionableReview(current.attempt)) return Result.InvalidState
            // Attempt ids are matched case-insensitively. A kept intent for another attempt is
            // ignored and replaced below.
            val existing = (pending as? PendingIntent.Confirm)
                ?.takeIf { it.attempt.id.equals(current.attempt.id, ignoreCase = true) }
            // Reusing a key with different content is refused. Example: kept reps 5 with a new
            // call of 6 returns `InvalidState`, while 5 again resends the same key.
            if (existing != null &&
                (
                    existing.request.confirmedReps != confirmedReps ||
                        !existing.request.declaredNearFailure
                )
            ) {
                return Result.InvalidState
            }
            // `expectedRevision` comes from the reviewed attempt; a 409 reply to it is handled in
            // `failFromLocked` as a conflict.
            val request = existing?.request ?: RepMaxAttemptConfirmCreate(
                expectedRevision = current.attempt.revision,
                declaredNearFailure = true,
                confirmedReps = confirmedReps,
                idempotencyKey = newIdempotencyKey(),
            )
            pending = PendingIntent.Confirm(current.attempt, request)
            // The intent is stored before the call, so the key survives a failure or a
            // cancellation.
            mutableState.value = current.copy(busy = true)
            Triple(op, current.attempt, request)
        }
        return try {
            val read = op.boundary.confirm(
                op.scope.athleteId,
                attempt.id,
                request,
                op.scope.generation,
            )
            synchronized(lock) {
                if (!current(op)) return Result.ScopeChanged
                // A reply that does not match the review's source set, load, binding weight or
                // binding id becomes an error with `RefreshAttempt`.
                if (!validConfirmation(attempt, read)) return failLocked(
                    ErrorKind.InvalidResponse,
                    "Не удалось подтвердить попытку",
                    Recovery.RefreshAttempt,
                )
                pending = null
                mutableState.value = State.Confirmed(read)
                Result.Success
            }
        } catch (cancelled: CancellationException) {
            // `restoreLocked` maps the kept `Confirm` back to a non-busy `Reviewing`, so the same
            // key can be sent again.
            restoreAfterCancellation(op)
            throw cancelled
        } catch (error: Throwable) {
            failAction(op, error, Recovery.RetryConfirm, "Не удалось подтвердить попытку")
        }
    }

    // Resends the kept reps and flag. `confirm` then finds the matching intent and reuses its key.
    suspend fun retryConfirm(expectedScope: Scope? = null): Result {
        val request = synchronized(lock) {
            operation(expectedScope) ?: return scopeResult(expectedScope)
            val pendingConfirm = pending as? PendingIntent.Confirm ?: return Result.InvalidState
            pendingConfirm.request
        }
        return confirm(
            confirmedReps = request.confirmedReps,
            declaredNearFailure = request.declaredNearFailure,
            expectedScope = expectedScope,
        )
    }

    // Works from a review or from an error that kept a `Discard` or `Cancel` intent. The second
    // case lets a failed cancel finish through the discard path alone.
    suspend fun discard(expectedScope: Scope? = null): Result {
        val (op, attempt) = synchronized(lock) {
            val op = operation(expectedScope) ?: return scopeResult(expectedScope)
            val current = when (val state = mutableState.value) {
                is State.Reviewing -> state
                is State.Error -> when (val action = pending) {
                    is PendingIntent.Discard -> State.Reviewing(action.attempt)
                    is PendingIntent.Cancel -> State.Reviewing(action.attempt)
                    else -> return Result.InvalidState
                }

                else -> return Result.InvalidState
            }
            if (current.busy || reviewRequired) return Result.Busy
            // STARTED attempts are allowed in addition to actionable reviews, because the `Cancel`
            // route comes from an attempt that never uploaded.
            if (!actionableReview(current.attempt) &&
                current.attempt.status != RepMaxAttemptStatus.STARTED
            ) return Result.InvalidState
            mutableState.value = current.copy(busy = true)
            op to current.attempt
        }
        // Read in a separate lock section after the busy flag is set. A kept `Cancel` gives null
        // here, so `discardAttempt` creates a new key.
        val existing = synchronized(lock) { pending as? PendingIntent.Discard }
        return discardAttempt(op, attempt, existing)
    }

    // Applies an attempt loaded from outside this store's own flow, and opens the presentation if
    // the status maps cleanly.
    fun applyRecoveredAttempt(
        attempt: RepMaxAttemptRead,
        expectedScope: Scope? = null,
    ): Result = synchronized(lock) {
        operation(expectedScope) ?: return scopeResult(expectedScope)
        // Refused while the store is busy or a capture is live, so recovery cannot replace an
        // attempt that is in use.
        if (busy() ||
            mutableState.value is State.Recording ||
            mutableState.value is State.CapturePending
        ) return Result.Busy
        if (!validLifecycleAttempt(attempt)) return failLocked(
            ErrorKind.InvalidResponse,
            "Не удалось восстановить попытку",
            Recovery.Restart,
        )
        val recoveredState = when (attempt.status) {
            RepMaxAttemptStatus.UPLOADED -> if (attempt.sourceSetId == null) {
                return failLocked(
                    ErrorKind.InvalidResponse,
                    "Попытка ожидает отправки",
                    Recovery.RetryDelivery,
                )
            } else {
                State.Reviewing(attempt)
            }
            RepMaxAttemptStatus.CONFIRMED -> State.AlreadyConfirmed
            RepMaxAttemptStatus.DISCARDED -> State.Discarded
            // A recovered STARTED attempt has no known capture, so it lands in `CapturePending`,
            // where it can only be cancelled.
            RepMaxAttemptStatus.STARTED -> State.CapturePending(attempt)
        }
        mutableState.value = recoveredState
        mutablePresentationOpen.value = true
        // Clears any kept intent, so a recovered attempt starts with fresh idempotency keys.
        pending = null
        reviewRequired = false
        Result.Success
    }

    // Applies a recovered capture record. Unlike `applyRecoveredAttempt`, a STARTED attempt maps
    // to `DeliveryPending`, so the upload can be retried through `retryPendingDelivery`.
    fun applyRecoveredCapture(
        attempt: RepMaxAttemptRead,
        terminal: Boolean,
        expectedScope: Scope? = null,
    ): Result = synchronized(lock) {
        operation(expectedScope) ?: return scopeResult(expectedScope)
        if (busy() ||
            mutableState.value is State.Recording ||
            mutableState.value is State.CapturePending
        ) return Result.Busy
        if (!validLifecycleAttempt(attempt)) {
            return failLocked(
                ErrorKind.InvalidResponse,
                "Не удалось восстановить попытку",
                Recovery.Restart,
            )
        }
        pending = null
        reviewRequired = false
        mutablePresentationOpen.value = true
        // A terminal capture is published as a `TerminalDelivery` error, which
        // `resetAfterTerminal` accepts, and the method returns `Failed` even though the state was
        // applied.
        if (terminal) {
            mutableState.value = State.Error(
                kind = ErrorKind.TerminalDelivery,
                message = "Запись требует внимания",
                recovery = Recovery.Restart,
            )
            return Result.Failed
        }
        mutableState.value = when (attempt.status) {
            RepMaxAttemptStatus.UPLOADED -> if (attempt.sourceSetId == null) {
                State.DeliveryPending(attempt)
            } else {
                State.Reviewing(attempt)
            }
            RepMaxAttemptStatus.CONFIRMED -> State.AlreadyConfirmed
            RepMaxAttemptStatus.DISCARDED -> State.Discarded
            RepMaxAttemptStatus.STARTED -> State.DeliveryPending(attempt)
        }
        Result.Success
    }

    // Accepts only finished outcomes and terminal delivery errors, and also closes the
    // presentation. Ordinary errors go through `restart`, which leaves it open.
    fun resetAfterTerminal(expectedScope: Scope? = null): Result = synchronized(lock) {
        checkedScope(expectedScope) ?: return scopeResult(expectedScope)
        val currentState = mutableState.value
        val isTerminal = currentState is State.AlreadyConfirmed ||
            currentState is State.Confirmed ||
            currentState is State.Discarded ||
            (currentState as? State.Error)?.kind == ErrorKind.TerminalDelivery
        if (!isTerminal) return Result.InvalidState
        if (busy()) return Result.InvalidState
        pending = null
        reviewRequired = false
        mutablePresentationOpen.value = false
        mutableState.value = State.IdleRules
        return Result.Success
    }

    // Leaves a non-terminal error for a fresh attempt. The pending intent is dropped, so the next
    // start gets a new idempotency key.
    fun restart(expectedScope: Scope? = null): Result = synchronized(lock) {
        checkedScope(expectedScope) ?: return scopeResult(expectedScope)
        if (busy()) return Result.Busy
        // Only `Error` states qualify; finished states are cleared by `resetAfterTerminal`.
        if (mutableState.value !is State.Error) return Result.InvalidState
        pending = null
        reviewRequired = false
        mutableState.value = State.IdleRules
        return Result.Success
    }

    // Delivers the recorded capture and publishes the server's view of the attempt. A cancellation
    // or a failure that is not terminal leaves `DeliveryPending` for `retryPendingDelivery`.
    private suspend fun finish(
        op: Operation,
        attempt: RepMaxAttemptRead,
        retry: Boolean,
    ): Result = try {
        val read = if (retry) {
            op.capture.retry(op.scope, attempt)
        } else {
            op.capture.finish(op.scope, attempt)
        }
        synchronized(lock) {
            publishAfterDelivery(op, attempt, read)
        }
    } catch (cancelled: CancellationException) {
        // Delivery may have partly happened, so the state becomes `DeliveryPending` rather than
        // going back to `Recording`.
        synchronized(lock) {
            if (current(op)) {
                mutableState.value = State.DeliveryPending(attempt)
            }
        }
        throw cancelled
    } catch (error: Throwable) {
        synchronized(lock) {
            if (!current(op)) return Result.ScopeChanged
            // A terminal failure becomes an `Error`. Any other failure returns `Failed` without an
            // `Error` state, so the retry control stays on `DeliveryPending`.
            if (terminalDelivery(error)) {
                failLocked(
                    ErrorKind.TerminalDelivery,
                    "Не удалось отправить попытку",
                    Recovery.RefreshAttempt,
                )
            } else {
                mutableState.value = State.DeliveryPending(attempt)
                Result.Failed
            }
        }
    }

    // The caller must hold `lock`. It maps the delivered read onto the next state after checking
    // that the read is for the same attempt and obeys the lifecycle rules.
    private fun publishAfterDelivery(
        op: Operation,
        expected: RepMaxAttemptRead,
        value: RepMaxAttemptRead,
    ): Result {
        if (!current(op)) return Result.ScopeChanged
        if (!sameAttempt(expected, value) || !validLifecycleAttempt(value)) {
            return failLocked(
                ErrorKind.InvalidResponse,
                "Не удалось проверить отправку",
                Recovery.RefreshAttempt,
            )
        }
        return when (value.status) {
            RepMaxAttemptStatus.UPLOADED -> if (value.sourceSetId == null) {
                failLocked(
                    ErrorKind.InvalidResponse,
                    "Попытка ожидает отправки",
                    Recovery.RetryDelivery,
                )
            } else {
                mutableState.value = State.Reviewing(value)
                Result.Success
            }
            RepMaxAttemptStatus.CONFIRMED -> {
                mutableState.value = State.AlreadyConfirmed
                Result.Success
            }
            RepMaxAttemptStatus.DISCARDED -> {
                mutableState.value = State.Discarded
                Result.Success
            }
            // The server has not recorded the upload yet, so the state keeps the locally known
            // attempt and returns `Failed` so the caller can retry.
            RepMaxAttemptStatus.STARTED -> {
                mutableState.value = State.DeliveryPending(expected)
                Result.Failed
            }
        }
    }

    // Shared by `discard` and `cancelRecording`. It reuses a kept discard key only when the intent
    // is for the same attempt, and otherwise builds one with the attempt's revision.
    private suspend fun discardAttempt(
        op: Operation,
        attempt: RepMaxAttemptRead,
        existing: PendingIntent.Discard?,
    ): Result {
        val request = synchronized(lock) {
            if (!current(op)) return Result.ScopeChanged
            val request = existing?.takeIf {
                it.attempt.id.equals(attempt.id, ignoreCase = true)
            }?.request ?: RepMaxAttemptDiscardCreate(
                expectedRevision = attempt.revision,
                idempotencyKey = newIdempotencyKey(),
            )
            // The intent is stored before the call, so a failure or cancellation keeps the key for
            // `RetryDiscard`.
            pending = PendingIntent.Discard(attempt, request)
            mutableState.value = State.Reviewing(attempt, busy = true)
            request
        }
        return try {
            val read = op.boundary.discard(
                op.scope.athleteId,
                attempt.id,
                request,
                op.scope.generation,
            )
            synchronized(lock) {
                if (!current(op)) return Result.ScopeChanged
                // Only a DISCARDED status for the same attempt counts as success. Any other reply
                // becomes an error with `RefreshAttempt`.
                if (!sameAttempt(attempt, read) ||
                    !validLifecycleAttempt(read) ||
                    read.status != RepMaxAttemptStatus.DISCARDED
                ) return failLocked(
                    ErrorKind.InvalidResponse,
                    "Не удалось отменить попытку",
                    Recovery.RefreshAttempt,
                )
                pending = null
                mutableState.value = State.Discarded
                Result.Success
            }
        } catch (cancelled: CancellationException) {
            // `restoreLocked` maps the kept `Discard` back to a non-busy `Reviewing`.
            restoreAfterCancellation(op)
            throw cancelled
        } catch (error: Throwable) {
            failAction(op, error, Recovery.RetryDiscard, "Не удалось отменить попытку")
        }
    }

    // `refreshAttempt` calls this while already holding `lock`; JVM monitors are reentrant, so the
    // nested `synchronized` does not block.
    private fun publishReviewed(op: Operation, attempt: RepMaxAttemptRead): Result = synchronized(lock) {
        if (!current(op)) return Result.ScopeChanged
        if (!validLifecycleAttempt(attempt)) {
            return failLocked(
                ErrorKind.InvalidResponse,
                "Не удалось обновить попытку",
                Recovery.Restart,
            )
        }
        reviewRequired = false
        pending = null
        // UPLOADED without a source set still needs delivery, and STARTED maps to
        // `CapturePending`, matching `applyRecoveredAttempt`.
        mutableState.value = when (attempt.status) {
            RepMaxAttemptStatus.UPLOADED -> if (attempt.sourceSetId == null) {
                State.DeliveryPending(attempt)
            } else {
                State.Reviewing(attempt)
            }
            RepMaxAttemptStatus.CONFIRMED -> State.AlreadyConfirmed
            RepMaxAttemptStatus.DISCARDED -> State.Discarded
            RepMaxAttemptStatus.STARTED -> State.CapturePending(attempt)
        }
        return Result.Success
    }

    // Takes the lock for the shared failure path with a start-specific hint and message.
    private fun failStart(op: Operation, error: Throwable): Result = synchronized(lock) {
        failFromLocked(op, error, Recovery.RetryStart, "Не удалось начать попытку")
    }

    private fun failAction(
        op: Operation,
        error: Throwable,
        recovery: Recovery,
        message: String,
    ): Result = synchronized(lock) {
        failFromLocked(op, error, recovery, message)
    }

    private fun failFrom(
        op: Operation,
        error: Throwable,
        recovery: Recovery,
        message: String,
    ): Result = synchronized(lock) {
        failFromLocked(op, error, recovery, message)
    }

    // The caller must hold `lock`. Example: a 409 on confirm with a `Confirm` intent sets
    // `reviewRequired`, and the error becomes `ConflictRefreshRequired` with `RefreshAttempt`. A
    // 409 on start keeps the kind but leaves the hint at `RetryStart`.
    private fun failFromLocked(
        op: Operation,
        error: Throwable,
        recovery: Recovery,
        message: String,
    ): Result {
        if (!current(op)) return Result.ScopeChanged
        // A 409 rejection means the server copy moved on; anything but a start needs a fresh review.
        val conflict = (error as? ApiException)?.error.let { apiError ->
            apiError is ApiError.ClientRejection && apiError.statusCode == 409
        }
        // Assigned rather than OR-ed, so a conflict while a `Start` is kept resets the flag to
        // false.
        if (conflict) reviewRequired = pending !is PendingIntent.Start
        return failLocked(
            kind = if (conflict) ErrorKind.ConflictRefreshRequired else errorKind(error),
            message = message,
            recovery = if (conflict && reviewRequired) Recovery.RefreshAttempt else recovery,
        )
    }

    // The caller must hold `lock`. It leaves `pending` untouched, so the retry named by `recovery`
    // can reuse the kept request.
    private fun failLocked(
        kind: ErrorKind,
        message: String,
        recovery: Recovery,
    ): Result {
        mutableState.value = State.Error(
            kind = kind,
            message = message,
            recovery = recovery,
        )
        return Result.Failed
    }

    // Replaces any `Discard` intent stored by `discardAttempt` with `Cancel`, so a retry through
    // `cancelRecording` stops capture again before discarding.
    private fun cancelFailure(
        op: Operation,
        attempt: RepMaxAttemptRead,
        error: Throwable,
    ): Result = synchronized(lock) {
        if (!current(op)) return Result.ScopeChanged
        pending = PendingIntent.Cancel(attempt)
        failFromLocked(op, error, Recovery.RetryDiscard, "Не удалось отменить запись")
    }

    // Used when a cancel sequence is interrupted; a stale operation leaves the state as it is.
    private fun restoreCapturePending(op: Operation, attempt: RepMaxAttemptRead) {
        synchronized(lock) {
            if (current(op)) mutableState.value = State.CapturePending(attempt)
        }
    }

    // Acts only on `Starting`, so a `CapturePending` already published by the capture handler
    // survives.
    private fun restoreStartingIfCurrent(op: Operation) {
        synchronized(lock) {
            if (current(op) && mutableState.value is State.Starting) {
                restoreLocked()
            }
        }
    }

    // Puts back the exact state seen before a refresh, including `Error`, instead of mapping from
    // `pending`.
    private fun restoreState(op: Operation, previous: State) {
        synchronized(lock) {
            if (current(op)) mutableState.value = previous
        }
    }

    private fun restoreAfterCancellation(op: Operation) {
        synchronized(lock) {
            if (current(op)) restoreLocked()
        }
    }

    // The caller must hold `lock`. It rebuilds a resting state from the kept intent after a
    // cancelled confirm, discard or start.
    private fun restoreLocked() {
        // A kept Start shows as a failed start, so it is retried under its key or restarted. No
        // intent maps back to IdleRules.
        mutableState.value = when (val current = pending) {
            is PendingIntent.Confirm -> State.Reviewing(current.attempt)
            is PendingIntent.Discard -> State.Reviewing(current.attempt)
            is PendingIntent.Cancel -> State.CapturePending(current.attempt)
            is PendingIntent.Start ->
                State.Error(ErrorKind.Transient, "Не удалось начать попытку", Recovery.RetryStart)
            else -> State.IdleRules
        }
    }

    // `Error`, `Recording`, `CapturePending` and finished states are not busy, which is why
    // `close` and recovery check `Recording` and `CapturePending` on their own.
    private fun busy(): Boolean = when (val state = mutableState.value) {
        is State.Starting,
        is State.Uploading,
        -> true

        is State.Reviewing -> state.busy
        else -> false
    }

    // Returns null when any of scope, boundary or capture is missing. The epoch is copied so
    // `current` can later detect a reconfiguration.
    private fun operation(expected: Scope?): Operation? {
        val active = checkedScope(expected) ?: return null
        val currentBoundary = boundary ?: return null
        val currentCapture = capture ?: return null
        return Operation(active, currentBoundary, currentCapture, epoch)
    }

    // A null `expected` accepts whatever scope is active; a non-null one must equal it field by
    // field.
    private fun checkedScope(expected: Scope?): Scope? {
        val active = scope ?: return null
        return active.takeIf { expected == null || it == expected }
    }

    // Example: with no scope configured, or with `expected` null, the result is `Unavailable`;
    // with a scope set and a different `expected`, it is `ScopeChanged`.
    private fun scopeResult(expected: Scope?): Result =
        if (scope == null || expected == null) Result.Unavailable else Result.ScopeChanged

    // An operation is stale once the scope was reconfigured or invalidated after it began.
    private fun current(op: Operation): Boolean = scope == op.scope && epoch == op.epoch

    // Exceptions thrown by `requireValid` are swallowed and count as invalid. The load must be
    // positive and equal to the binding weight by `compareTo`, so 80 and 80.0 pass.
    private fun validAttempt(value: RepMaxAttemptRead): Boolean = runCatching {
        value.requireValid()
    }.isSuccess &&
        value.loadKg > BigDecimal.ZERO &&
        value.uploadBinding.weightKg > BigDecimal.ZERO &&
        value.uploadBinding.weightKg.compareTo(value.loadKg) == 0

    // Ties the source set to the status: STARTED must have none, UPLOADED and CONFIRMED must have
    // one, and DISCARDED accepts either.
    private fun validLifecycleAttempt(value: RepMaxAttemptRead): Boolean = validAttempt(value) &&
        when (value.status) {
            RepMaxAttemptStatus.STARTED -> value.sourceSetId == null
            RepMaxAttemptStatus.UPLOADED,
            RepMaxAttemptStatus.CONFIRMED,
            -> value.sourceSetId != null

            RepMaxAttemptStatus.DISCARDED -> true
        }

    // Only an uploaded attempt linked to a source set can be confirmed or discarded from review.
    private fun actionableReview(value: RepMaxAttemptRead): Boolean =
        value.status == RepMaxAttemptStatus.UPLOADED && value.sourceSetId != null

    // Ids are compared without regard to case and loads by numeric value, so formatting
    // differences in a reply do not count as a different attempt.
    private fun sameAttempt(
        left: RepMaxAttemptRead,
        right: RepMaxAttemptRead,
    ): Boolean = left.id.equals(right.id, ignoreCase = true) &&
        left.uploadBinding.vbtRepMaxAttemptId.equals(
            right.uploadBinding.vbtRepMaxAttemptId,
            ignoreCase = true,
        ) &&
        left.loadKg.compareTo(right.loadKg) == 0

    // Checks that the confirm reply matches the reviewed attempt field by field, and that the
    // actual load equals the planned load.
    private fun validConfirmation(
        review: RepMaxAttemptRead,
        result: RepMaxAttemptConfirmRead,
    ): Boolean = runCatching { result.requireValid(review.id) }.isSuccess &&
        result.sourceSetId != null &&
        result.sourceSetId.equals(review.sourceSetId, ignoreCase = true) &&
        result.loadKg > BigDecimal.ZERO &&
        result.loadKg.compareTo(review.loadKg) == 0 &&
        result.actualLoadKg.compareTo(review.loadKg) == 0 &&
        result.uploadBinding.weightKg.compareTo(review.uploadBinding.weightKg) == 0 &&
        result.uploadBinding.vbtRepMaxAttemptId.equals(
            review.uploadBinding.vbtRepMaxAttemptId,
            ignoreCase = true,
        )

    // Example: a 409 `ClientRejection` is terminal for delivery, while a 429 is not in the set and
    // leaves the attempt in `DeliveryPending`.
    private fun terminalDelivery(error: Throwable): Boolean {
        if (error is RepMaxTerminalDeliveryException) return true
        return when (val apiError = (error as? ApiException)?.error) {
            is ApiError.NotFound -> true
            is ApiError.BadRequest -> apiError.statusCode == 400
            is ApiError.ClientRejection ->
                apiError.statusCode in setOf(403, 409, 413, 422)

            else -> false
        }
    }

    // Any throwable that is not an `ApiException`, and any API error other than transport or
    // server, is reported as `Rejected`.
    private fun errorKind(error: Throwable): ErrorKind {
        return when ((error as? ApiException)?.error) {
            is ApiError.Transport,
            is ApiError.Server,
            -> ErrorKind.Transient

            else -> ErrorKind.Rejected
        }
    }
}
