/*
 * Runs one program session's completion flow as a single state machine: opening the session,
 * finishing it (with a confirmation step when work is incomplete), advancing the program, and
 * reopening a finished session. Each public action takes the lock, checks the current state and
 * scope, bumps the operation counter and captures a ticket, then sets a Loading state or a flag.
 * The suspend network calls run outside the lock through the ticket's ProgramBoundary. Their
 * results are written back through publish, fail or commitAdvance only while the ticket is still
 * current, so configure, invalidate or any newer action silently drops stale results. Failures
 * become a Failed state that carries the intent needed for retry or reload. One-shot outcomes go
 * to events.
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

/**
 * The two factories are called once per ticket; boundary picks between them by the scope's demo
 * flag. The newIdempotencyKey generator is called once per new finish, reopen or advance request,
 * and retries reuse the stored key.
 */
class ProgramCompletionStore(
    private val realBoundaryFactory: (ProgramScope) -> ProgramBoundary,
    private val demoBoundaryFactory: (ProgramScope) -> ProgramBoundary,
    private val newIdempotencyKey: () -> String = { UUID.randomUUID().toString() },
) : ScopeInvalidator {
    // Guards scope, epoch, operation and advancedSessionIds. It also guards every state write that
    // depends on reading them, so the check-then-write steps in each action are atomic.
    private val lock = Any()
    private val mutableState = MutableStateFlow<ProgramCompletionState>(ProgramCompletionState.Unconfigured)
    val state: StateFlow<ProgramCompletionState> = mutableState.asStateFlow()
    // Events are sent with tryEmit, which never suspends. If subscribers have not drained the 4
    // extra slots, the event is dropped rather than blocking the lock holder.
    private val mutableEvents = MutableSharedFlow<ProgramCompletionEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<ProgramCompletionEvent> = mutableEvents.asSharedFlow()
    // Null until configure, and reset to null by invalidate. Because current compares it with the
    // ticket's scope, no ticket can publish while it is null.
    private var scope: ProgramScope? = null
    // Changes on every scope change or invalidation, so tickets captured under an older scope are
    // never current again.
    private var epoch = 0L
    // Changes on every started action as well as on scope changes; only the most recently started
    // ticket can write state.
    private var operation = 0L
    // Sessions already advanced in the current scope. advance refuses these, acknowledgeReopen
    // removes one, and any scope change clears the set.
    private val advancedSessionIds = linkedSetOf<String>()

    // Passing the same scope again is a no-op, so in-flight work and the shown state survive. A
    // different scope resets everything to Unconfigured.
    fun configure(next: ProgramScope) {
        synchronized(lock) {
            if (scope == next) return
            scope = next
            epoch += 1
            operation += 1
            advancedSessionIds.clear()
            mutableState.value = ProgramCompletionState.Unconfigured
        }
    }

    // Same reset as configure, but leaves no scope, so every public action returns false until
    // configure is called again.
    fun invalidate() {
        synchronized(lock) {
            scope = null
            epoch += 1
            operation += 1
            advancedSessionIds.clear()
            mutableState.value = ProgramCompletionState.Unconfigured
        }
    }

    // The generation number is ignored; any session-generation change invalidates the whole store.
    override fun invalidateForSessionGeneration(generation: Long) = invalidate()

    // A non-canonical session id throws IllegalArgumentException to the caller before any state
    // changes.
    suspend fun openExecution(expected: ProgramScope, sessionId: String): Boolean {
        require(canonicalUuid(sessionId))
        return open(expected, sessionId, ProgramCompletionIntent.Open(sessionId), freshOpen = true)
    }

    // Returns the prompt only when the user must confirm. It returns null both when the guard
    // rejects the call and when the finish ran immediately. For example, 3 assessments against 5
    // prescriptions moves to Confirming and returns the prompt, while 5 against 5 finishes at
    // once.
    suspend fun requestFinish(expected: ProgramScope): FinishPrompt? {
        val ticket = synchronized(lock) {
            val ready = mutableState.value as? ProgramCompletionState.Ready ?: return null
            // Only an ACTIVE execution shown for this exact scope can be finished.
            if (scope != expected || ready.scope != expected || ready.execution.state != "ACTIVE") return null
            val prompt = FinishPrompt(
                completedAssessments = ready.execution.assessments.size,
                prescriptionCount = ready.execution.workPrescriptions.size,
            )
            // Fewer assessments than prescriptions: ask the user before finishing.
            if (prompt.completedAssessments >= prompt.prescriptionCount) {
                // Bumping the operation counter makes any older in-flight ticket stale before this
                // finish starts.
                operation += 1
                FinishTicket(
                    expected, epoch, operation, boundary(expected), ready.execution,
                    ProgramCompletionIntent.Finish(ready.execution.trainingSessionId),
                ).also {
                    mutableState.value = ProgramCompletionState.Loading(
                        expected,
                        ProgramCompletionRetained.Execution(ready.execution),
                    )
                }
            } else {
                mutableState.value = ProgramCompletionState.Confirming(expected, ready.execution, prompt)
                return prompt
            }
        }
        // The finish runs outside the lock and its outcome is reported only through state and
        // events.
        finish(ticket)
        return null
    }

    // Returns to Ready with the same execution and makes no network call. It returns false unless
    // the store is Confirming for this scope.
    fun cancelFinish(expected: ProgramScope): Boolean = synchronized(lock) {
        val confirming = mutableState.value as? ProgramCompletionState.Confirming ?: return false
        if (scope != expected || confirming.scope != expected) return false
        mutableState.value = ProgramCompletionState.Ready(expected, confirming.execution)
        true
    }

    // Starts the finish without re-checking the assessment count, because the user has already
    // accepted the prompt.
    suspend fun confirmFinish(expected: ProgramScope): Boolean {
        val ticket = synchronized(lock) {
            val confirming = mutableState.value as? ProgramCompletionState.Confirming ?: return false
            if (scope != expected || confirming.scope != expected) return false
            operation += 1
            FinishTicket(
                expected, epoch, operation, boundary(expected), confirming.execution,
                ProgramCompletionIntent.Finish(confirming.execution.trainingSessionId),
            ).also {
                mutableState.value = ProgramCompletionState.Loading(
                    expected,
                    ProgramCompletionRetained.Execution(confirming.execution),
                )
            }
        }
        return finish(ticket)
    }

    // The advancing and reopening flags and advancedSessionIds stop a second advance of the same
    // finished session. A repeated tap therefore returns false instead of posting twice.
    suspend fun advance(expected: ProgramScope): Boolean {
        val ticket = synchronized(lock) {
            val finished = mutableState.value as? ProgramCompletionState.Finished ?: return false
            if (
                scope != expected ||
                finished.scope != expected ||
                finished.advancing ||
                finished.reopening ||
                finished.execution.trainingSessionId in advancedSessionIds
            ) return false
            // The idempotency key is created once here; retryAdvance reuses this request
            // unchanged.
            val create = ProgramAdvanceCreate(
                finished.execution.trainingSessionId,
                newIdempotencyKey(),
            )
            operation += 1
            AdvanceTicket(expected, epoch, operation, boundary(expected), finished.retained(), create)
                .also {
                    // Setting advancing blocks another advance, a reopen and a fresh open until
                    // the ticket resolves.
                    mutableState.value = finished.copy(advancing = true, reopening = false)
                }
        }
        return advance(ticket)
    }

    // Allowed only from Finished with neither flag set. Setting reopening blocks advance and fresh
    // opens while the request runs.
    suspend fun reopen(expected: ProgramScope): Boolean {
        val ticket = synchronized(lock) {
            val finished = mutableState.value as? ProgramCompletionState.Finished ?: return false
            if (scope != expected || finished.scope != expected || finished.advancing || finished.reopening) return false
            operation += 1
            ReopenTicket(
                expected, epoch, operation, boundary(expected), finished.retained(),
                ProgramCompletionIntent.Reopen(finished.execution.trainingSessionId),
            ).also {
                mutableState.value = finished.copy(advancing = false, reopening = true)
            }
        }
        return reopen(ticket)
    }

    // Refused when the failure requires a refresh; those cases can only use reloadAuthoritative.
    // The Failed snapshot is taken under the lock, and each retry path checks again that it is
    // still the current state.
    suspend fun retry(expected: ProgramScope): Boolean {
        val failed = synchronized(lock) {
            val value = mutableState.value as? ProgramCompletionState.Failed ?: return false
            if (scope != expected || value.scope != expected || value.refreshRequired) return false
            value
        }
        return when (val intent = failed.intent) {
            is ProgramCompletionIntent.Open -> open(expected, intent.sessionId, intent, freshOpen = false)
            is ProgramCompletionIntent.Finish -> retryFinish(expected, failed, intent)
            is ProgramCompletionIntent.Advance -> retryAdvance(expected, failed, intent)
            is ProgramCompletionIntent.Reopen -> retryReopen(expected, failed, intent)
        }
    }

    // Unlike retry, this ignores refreshRequired. It re-reads server data, passing the failure
    // along so it is restored if the reload also fails.
    suspend fun reloadAuthoritative(expected: ProgramScope): Boolean {
        val failed = synchronized(lock) {
            val value = mutableState.value as? ProgramCompletionState.Failed ?: return false
            if (scope != expected || value.scope != expected) return false
            value
        }
        // For an Advance intent this is the request's current session id.
        val sessionId = failed.intent.sessionIdOrNull()
        val intent = failed.intent
        // A reopen the server already accepted must not be posted again, so only the active
        // program and session are reloaded.
        if (intent is ProgramCompletionIntent.Reopen && intent.acknowledged) {
            return reconcileAcknowledgedReopen(expected, failed, intent)
        }
        // freshOpen is false, so the same-session guard in open does not reject reloading the
        // session already shown.
        return open(expected, sessionId, ProgramCompletionIntent.Open(sessionId), freshOpen = false, failureToPreserve = failed)
    }

    // Proceeds only if the exact Failed value is still the state, compared by equality. The
    // retained data stays visible while loading.
    private suspend fun reconcileAcknowledgedReopen(
        expected: ProgramScope,
        failed: ProgramCompletionState.Failed,
        intent: ProgramCompletionIntent.Reopen,
    ): Boolean {
        val retained = failed.retained ?: return false
        val ticket = synchronized(lock) {
            if (scope != expected || mutableState.value != failed) return false
            operation += 1
            ReopenTicket(expected, epoch, operation, boundary(expected), retained, intent).also {
                mutableState.value = ProgramCompletionState.Loading(expected, retained)
            }
        }
        return loadReopened(ticket)
    }

    // Loads a session and publishes Ready, or Finished with its summary. A fresh open skips a
    // session that is already shown or busy. For example, while Ready for session A, opening A
    // returns false, but opening B loads B.
    private suspend fun open(
        expected: ProgramScope,
        sessionId: String,
        intent: ProgramCompletionIntent,
        freshOpen: Boolean,
        failureToPreserve: ProgramCompletionState.Failed? = null,
    ): Boolean {
        val ticket = synchronized(lock) {
            val value = mutableState.value
            // A running load always blocks a new one, whether or not the open is fresh.
            if (scope != expected || value is ProgramCompletionState.Loading) return false
            if (
                freshOpen && when (value) {
                    is ProgramCompletionState.Confirming -> value.execution.trainingSessionId == sessionId
                    is ProgramCompletionState.Finished ->
                        value.execution.trainingSessionId == sessionId || value.advancing || value.reopening
                    is ProgramCompletionState.Failed -> value.retained.sessionIdOrNull() == sessionId
                    is ProgramCompletionState.Ready -> value.execution.trainingSessionId == sessionId
                    is ProgramCompletionState.Loading -> true
                    // After configure, the Unconfigured state lets a fresh open proceed.
                    ProgramCompletionState.Unconfigured -> false
                }
            ) return false
            operation += 1
            OpenTicket(
                expected,
                epoch,
                operation,
                boundary(expected),
                value.retained(),
                intent,
                sessionId,
                failureToPreserve,
            ).also {
                // Keeps the previous state's retained data so the screen has something to show
                // while loading.
                mutableState.value = ProgramCompletionState.Loading(expected, it.retained)
            }
        }
        return try {
            val read = ticket.boundary.session(
                ticket.scope.athleteId,
                ticket.scope.generation,
                ticket.sessionId,
            ).requireValid(ticket.sessionId)
            // A finished session needs its summary as well, so a second call is made before
            // publishing.
            if (read.state == "FINISHED") {
                val summary = ticket.boundary.summary(
                    ticket.scope.athleteId,
                    ticket.scope.generation,
                    ticket.sessionId,
                ).requireValid(ticket.sessionId)
                // The Finished event is emitted only when this load recovers from a failed Finish
                // intent, so a finish that completed on the server is still reported.
                val completion = (ticket.failureToPreserve?.intent as? ProgramCompletionIntent.Finish)
                    ?.let { ProgramCompletionEvent.Finished(ticket.scope, summary) }
                publish(ticket, ProgramCompletionState.Finished(ticket.scope, read, summary), completion)
            } else {
                publish(ticket, ProgramCompletionState.Ready(ticket.scope, read))
            }
        } catch (error: CancellationException) {
            openFailure(ticket, ProgramFailure.RETRY, refreshRequired = false)
            throw error
        } catch (error: ApiException) {
            // A client rejection means the local view may be out of date, so plain retry is
            // disabled.
            openFailure(ticket, error.programFailure(), refreshRequired = error.error is ApiError.ClientRejection)
        } catch (_: IllegalArgumentException) {
            openFailure(ticket, ProgramFailure.INVALID_RESPONSE, refreshRequired = true)
        }
    }

    // Re-reads the session before posting. This picks up the current revision and detects a finish
    // the server already applied.
    private suspend fun finish(initial: FinishTicket): Boolean {
        var ticket = initial
        val read = try {
            ticket.boundary.session(
                ticket.scope.athleteId,
                ticket.scope.generation,
                ticket.intent.sessionId,
            ).requireValid(ticket.intent.sessionId)
        } catch (error: CancellationException) {
            fail(ticket, ProgramCompletionRetained.Execution(ticket.execution), ticket.intent, ProgramFailure.RETRY, false)
            throw error
        } catch (error: ApiException) {
            return fail(ticket, ProgramCompletionRetained.Execution(ticket.execution), ticket.intent, error.programFailure(), error.error is ApiError.ClientRejection)
        } catch (_: IllegalArgumentException) {
            return fail(ticket, ProgramCompletionRetained.Execution(ticket.execution), ticket.intent, ProgramFailure.INVALID_RESPONSE, true)
        }
        // If another action or scope change happened during the read, it stops without posting.
        if (!synchronized(lock) { current(ticket) }) return false
        // Already finished on the server, for example by an earlier attempt whose response was
        // lost, so only the summary is loaded and published.
        if (read.state == "FINISHED") return loadTerminalSummary(ticket, read, ticket.intent)
        // A stored request keeps its revision and idempotency key across retries. A new one is
        // built from the revision just read.
        val request = ticket.intent.request ?: ProgramSessionMutationCreate(read.revision, newIdempotencyKey())
        // copy keeps the same epoch and operation, so the ticket stays current after it is
        // updated.
        ticket = ticket.copy(
            execution = read,
            intent = ticket.intent.copy(request = request),
        )
        return finishPost(ticket)
    }

    // requireNotNull holds because both callers set the request before this runs.
    private suspend fun finishPost(ticket: FinishTicket): Boolean = try {
        val read = ticket.boundary.finishSession(
            ticket.scope.athleteId,
            ticket.scope.generation,
            ticket.intent.sessionId,
            requireNotNull(ticket.intent.request),
        ).requireValid(ticket.intent.sessionId)
        // Builds the finished execution from the local copy, taking only the state and revision
        // from the response.
        val finished = ProgramCompletionRetained.Finished(
            ticket.execution.copy(state = "FINISHED", revision = read.revision),
            read.summary,
        )
        publish(
            ticket,
            ProgramCompletionState.Finished(ticket.scope, finished.execution, finished.summary),
            ProgramCompletionEvent.Finished(ticket.scope, read.summary),
        )
    } catch (error: CancellationException) {
        fail(ticket, ProgramCompletionRetained.Execution(ticket.execution), ticket.intent, ProgramFailure.RETRY, false)
        throw error
    } catch (error: ApiException) {
        fail(ticket, ProgramCompletionRetained.Execution(ticket.execution), ticket.intent, error.programFailure(), error.error is ApiError.ClientRejection)
    } catch (_: IllegalArgumentException) {
        fail(ticket, ProgramCompletionRetained.Execution(ticket.execution), ticket.intent, ProgramFailure.INVALID_RESPONSE, true)
    }

    // The failure keeps the freshly read execution rather than the ticket's older copy.
    private suspend fun loadTerminalSummary(
        ticket: FinishTicket,
        execution: SoloVbtSessionExecutionRead,
        intent: ProgramCompletionIntent.Finish,
    ): Boolean = try {
        val summary = ticket.boundary.summary(
            ticket.scope.athleteId,
            ticket.scope.generation,
            execution.trainingSessionId,
        ).requireValid(execution.trainingSessionId)
        publish(
            ticket,
            ProgramCompletionState.Finished(ticket.scope, execution, summary),
            ProgramCompletionEvent.Finished(ticket.scope, summary),
        )
    } catch (error: CancellationException) {
        fail(ticket, ProgramCompletionRetained.Execution(execution), intent, ProgramFailure.RETRY, false)
        throw error
    } catch (error: ApiException) {
        fail(ticket, ProgramCompletionRetained.Execution(execution), intent, error.programFailure(), error.error is ApiError.ClientRejection)
    } catch (_: IllegalArgumentException) {
        fail(ticket, ProgramCompletionRetained.Execution(execution), intent, ProgramFailure.INVALID_RESPONSE, true)
    }

    // Demo scopes relax validation of the advance response through the legacy-policy flag.
    private suspend fun advance(ticket: AdvanceTicket): Boolean = try {
        val response = ticket.boundary.advanceProgram(
            ticket.scope.athleteId,
            ticket.scope.generation,
            ticket.request,
        ).requireValid(ticket.request, allowDemoLegacyPolicy = ticket.scope.isDemo)
        // asFinished throws IllegalArgumentException when no finished summary is retained, which
        // ends as an INVALID_RESPONSE failure.
        commitAdvance(ticket, ticket.retained.asFinished(), response)
    } catch (error: CancellationException) {
        fail(ticket, ticket.retained, ProgramCompletionIntent.Advance(ticket.request), ProgramFailure.RETRY, false)
        throw error
    } catch (error: ApiException) {
        fail(ticket, ticket.retained, ProgramCompletionIntent.Advance(ticket.request), error.programFailure(), error.error is ApiError.ClientRejection)
    } catch (_: IllegalArgumentException) {
        fail(ticket, ticket.retained, ProgramCompletionIntent.Advance(ticket.request), ProgramFailure.INVALID_RESPONSE, true)
    }

    // Reads the session first so that the post uses the current revision and only reopens a
    // FINISHED session.
    private suspend fun reopen(initial: ReopenTicket): Boolean {
        var ticket = initial
        val read = try {
            ticket.boundary.session(
                ticket.scope.athleteId,
                ticket.scope.generation,
                ticket.intent.sessionId,
            ).requireValid(ticket.intent.sessionId)
        } catch (error: CancellationException) {
            fail(ticket, ticket.retained, ticket.intent, ProgramFailure.RETRY, false)
            throw error
        } catch (error: ApiException) {
            return fail(ticket, ticket.retained, ticket.intent, error.programFailure(), error.error is ApiError.ClientRejection)
        } catch (_: IllegalArgumentException) {
            return fail(ticket, ticket.retained, ticket.intent, ProgramFailure.INVALID_RESPONSE, true)
        }
        if (!synchronized(lock) { current(ticket) }) return false
        // The server no longer shows the session as finished, so the local view is stale and a
        // refresh is required.
        if (read.state != "FINISHED") {
            return fail(ticket, ticket.retained, ticket.intent, ProgramFailure.INVALID_RESPONSE, true)
        }
        val request = ticket.intent.request ?: ProgramSessionMutationCreate(read.revision, newIdempotencyKey())
        // As in finish, a stored request from an earlier attempt is kept so its idempotency key is
        // reused.
        ticket = ticket.copy(intent = ticket.intent.copy(request = request))
        return reopenPost(ticket)
    }

    // The response is only validated; the new state comes from loadReopened.
    private suspend fun reopenPost(initial: ReopenTicket): Boolean {
        var ticket = initial
        try {
            ticket.boundary.reopenSession(
                ticket.scope.athleteId,
                ticket.scope.generation,
                ticket.intent.sessionId,
                requireNotNull(ticket.intent.request),
            ).requireValid(ticket.intent.sessionId)
        } catch (error: CancellationException) {
            fail(ticket, ticket.retained, ticket.intent, ProgramFailure.RETRY, false)
            throw error
        } catch (error: ApiException) {
            return fail(ticket, ticket.retained, ticket.intent, error.programFailure(), error.error is ApiError.ClientRejection)
        } catch (_: IllegalArgumentException) {
            return fail(ticket, ticket.retained, ticket.intent, ProgramFailure.INVALID_RESPONSE, true)
        }
        // The acknowledgement must be applied under the lock while the ticket is still current;
        // otherwise the reload is skipped.
        if (!acknowledgeReopen(ticket)) return false
        // Once acknowledged, a later failure records acknowledged=true. retryReopen then refuses
        // to post again, and reloadAuthoritative routes to reconcileAcknowledgedReopen.
        ticket = ticket.copy(intent = ticket.intent.copy(acknowledged = true))
        return loadReopened(ticket)
    }

    // Emits Reopened and removes the session from advancedSessionIds, so the session can be
    // advanced again after it is finished once more. This happens before the reload, so the event
    // is sent even if the reload fails.
    private fun acknowledgeReopen(ticket: ReopenTicket): Boolean = synchronized(lock) {
        if (!current(ticket)) return false
        mutableEvents.tryEmit(ProgramCompletionEvent.Reopened(ticket.scope, ticket.intent.sessionId))
        advancedSessionIds.remove(ticket.intent.sessionId)
        mutableState.value = ProgramCompletionState.Loading(ticket.scope, ticket.retained)
        true
    }

    // Every failure here, cancellation included, sets refreshRequired. Plain retry is therefore
    // blocked after a reopen was acknowledged.
    private suspend fun loadReopened(ticket: ReopenTicket): Boolean = try {
        val active: SoloVbtProgramRead = requireNotNull(
            ticket.boundary.activeProgram(ticket.scope.athleteId, ticket.scope.generation),
        )
        validateProgram(active, ticket.scope.isDemo)
        // The active program must be ACTIVE and must point at the reopened session; otherwise this
        // counts as an invalid response.
        require(
            active.state == "ACTIVE" &&
                active.session.id == ticket.intent.sessionId
        )
        val read = ticket.boundary.session(
            ticket.scope.athleteId,
            ticket.scope.generation,
            ticket.intent.sessionId,
        ).requireValid(ticket.intent.sessionId)
        // The reopened session itself must read back as ACTIVE before Ready is published.
        require(read.state == "ACTIVE")
        publish(ticket, ProgramCompletionState.Ready(ticket.scope, read))
    } catch (error: CancellationException) {
        fail(ticket, ticket.retained, ticket.intent, ProgramFailure.RETRY, true)
        throw error
    } catch (error: ApiException) {
        fail(ticket, ticket.retained, ticket.intent, error.programFailure(), refreshRequired = true)
    } catch (_: IllegalArgumentException) {
        fail(ticket, ticket.retained, ticket.intent, ProgramFailure.INVALID_RESPONSE, true)
    }

    // Needs the execution retained at failure time; without it the call returns false.
    private suspend fun retryFinish(
        expected: ProgramScope,
        failed: ProgramCompletionState.Failed,
        intent: ProgramCompletionIntent.Finish,
    ): Boolean {
        val execution = (failed.retained as? ProgramCompletionRetained.Execution)?.execution ?: return false
        val ticket = synchronized(lock) {
            if (!retryCurrent(expected, failed)) return false
            operation += 1
            FinishTicket(expected, epoch, operation, boundary(expected), execution, intent).also {
                mutableState.value = ProgramCompletionState.Loading(
                    expected,
                    ProgramCompletionRetained.Execution(execution),
                )
            }
        }
        // With no stored request the failure happened before the post, so it re-reads first.
        // Otherwise it re-posts the same request and idempotency key.
        return if (intent.request == null) finish(ticket) else finishPost(ticket)
    }

    // Reuses the original request, key included, so a repeated post can be deduplicated by the
    // server.
    private suspend fun retryAdvance(
        expected: ProgramScope,
        failed: ProgramCompletionState.Failed,
        intent: ProgramCompletionIntent.Advance,
    ): Boolean {
        val retained = failed.retained ?: return false
        val ticket = synchronized(lock) {
            if (!retryCurrent(expected, failed)) return false
            operation += 1
            AdvanceTicket(expected, epoch, operation, boundary(expected), retained, intent.request).also {
                val value = retained.asFinished()
                // Shows Finished again with the advancing flag set, rebuilt from the retained
                // data.
                mutableState.value = ProgramCompletionState.Finished(
                    expected,
                    value.execution,
                    value.summary,
                    advancing = true,
                )
            }
        }
        return advance(ticket)
    }

    private suspend fun retryReopen(
        expected: ProgramScope,
        failed: ProgramCompletionState.Failed,
        intent: ProgramCompletionIntent.Reopen,
    ): Boolean {
        val retained = failed.retained ?: return false
        // A reopen the server already accepted is never re-posted here.
        if (intent.acknowledged) return false
        val ticket = synchronized(lock) {
            if (!retryCurrent(expected, failed)) return false
            operation += 1
            ReopenTicket(expected, epoch, operation, boundary(expected), retained, intent).also {
                val value = retained.asFinished()
                mutableState.value = ProgramCompletionState.Finished(
                    expected,
                    value.execution,
                    value.summary,
                    reopening = true,
                )
            }
        }
        // Same split as retryFinish: without a stored request it re-reads, otherwise it re-posts
        // the stored request.
        return if (intent.request == null) reopen(ticket) else reopenPost(ticket)
    }

    // Extracts the data worth keeping across transitions; Unconfigured has none.
    private fun ProgramCompletionState.retained(): ProgramCompletionRetained? = when (this) {
        is ProgramCompletionState.Ready -> ProgramCompletionRetained.Execution(execution)
        is ProgramCompletionState.Confirming -> ProgramCompletionRetained.Execution(execution)
        is ProgramCompletionState.Finished -> retained()
        is ProgramCompletionState.Loading -> retained
        is ProgramCompletionState.Failed -> retained
        ProgramCompletionState.Unconfigured -> null
    }

    private fun ProgramCompletionState.Finished.retained() =
        ProgramCompletionRetained.Finished(execution, summary)

    // Session id of retained data, or null when nothing is retained.
    private fun ProgramCompletionRetained?.sessionIdOrNull(): String? = when (this) {
        is ProgramCompletionRetained.Execution -> execution.trainingSessionId
        is ProgramCompletionRetained.Finished -> execution.trainingSessionId
        null -> null
    }

    // For Advance, the id comes from the request's current session.
    private fun ProgramCompletionIntent.sessionIdOrNull(): String = when (this) {
        is ProgramCompletionIntent.Open -> sessionId
        is ProgramCompletionIntent.Finish -> sessionId
        is ProgramCompletionIntent.Advance -> request.currentSessionId
        is ProgramCompletionIntent.Reopen -> sessionId
    }

    // Throws IllegalArgumentException, not a cast error, so the callers' invalid-response handling
    // catches it.
    private fun ProgramCompletionRetained?.asFinished() =
        this as? ProgramCompletionRetained.Finished ?: throw IllegalArgumentException("Missing finished summary")

    // Writes state and emits the optional event only when the ticket is current. It returns false
    // when the ticket was superseded.
    private fun publish(
        ticket: Ticket,
        next: ProgramCompletionState,
        event: ProgramCompletionEvent? = null,
    ): Boolean = synchronized(lock) {
        if (!current(ticket)) return false
        mutableState.value = next
        // The event is emitted after the state is set, inside the lock, so subscribers see the new
        // state first.
        event?.let(mutableEvents::tryEmit)
        true
    }

    // Records the advanced session and emits Advanced atomically with the state change. A
    // superseded advance therefore leaves no trace.
    private fun commitAdvance(
        ticket: AdvanceTicket,
        finished: ProgramCompletionRetained.Finished,
        response: SoloVbtProgramAdvanceRead,
    ): Boolean = synchronized(lock) {
        if (!current(ticket)) return false
        advancedSessionIds += ticket.request.currentSessionId
        mutableState.value = ProgramCompletionState.Finished(ticket.scope, finished.execution, finished.summary)
        mutableEvents.tryEmit(ProgramCompletionEvent.Advanced(ticket.scope, response))
        true
    }

    // On a reload with a failure to preserve, the earlier Failed, including its intent, is
    // restored with the new error. refreshRequired is combined by OR: an earlier true stays true
    // even if the reload failed only with a transport error.
    private fun openFailure(
        ticket: OpenTicket,
        error: ProgramFailure,
        refreshRequired: Boolean,
    ): Boolean {
        val failureToPreserve = ticket.failureToPreserve
        if (failureToPreserve == null) {
            return fail(ticket, ticket.retained, ticket.intent, error, refreshRequired)
        }
        synchronized(lock) {
            if (current(ticket)) {
                mutableState.value = failureToPreserve.copy(
                    error = error,
                    refreshRequired = failureToPreserve.refreshRequired || refreshRequired,
                )
            }
        }
        return false
    }

    // Always returns false, so callers can return it directly as the action's result.
    private fun fail(
        ticket: Ticket,
        retained: ProgramCompletionRetained?,
        intent: ProgramCompletionIntent,
        error: ProgramFailure,
        refreshRequired: Boolean,
    ): Boolean {
        synchronized(lock) {
            if (current(ticket)) {
                mutableState.value = ProgramCompletionState.Failed(
                    ticket.scope, retained, intent, error, refreshRequired,
                )
            }
        }
        return false
    }

    // The caller must hold the lock. The equality check ensures no other action replaced this
    // failure between the snapshot and the retry.
    private fun retryCurrent(expected: ProgramScope, failed: ProgramCompletionState.Failed): Boolean =
        scope == expected && mutableState.value == failed && !failed.refreshRequired

    // Builds a new boundary for each ticket; demo scopes use the demo factory.
    private fun boundary(scope: ProgramScope) =
        if (scope.isDemo) demoBoundaryFactory(scope) else realBoundaryFactory(scope)

    // A ticket's result is applied only while no newer scope change or operation has superseded it.
    private fun current(ticket: Ticket) =
        scope == ticket.scope && epoch == ticket.epoch && operation == ticket.operation

    // Transport and server errors can be retried, and decoding errors count as invalid responses.
    // Any other error, such as a client rejection, requires a refresh.
    private fun ApiException.programFailure() = when (error) {
        is ApiError.Transport, is ApiError.Server -> ProgramFailure.RETRY
        is ApiError.Unauthorized -> ProgramFailure.UNAUTHORIZED
        is ApiError.Decoding, is ApiError.InvalidResponse -> ProgramFailure.INVALID_RESPONSE
        else -> ProgramFailure.REFRESH
    }

    // A ticket records the scope, epoch and operation at the moment an action started, plus the
    // boundary used for its calls.
    private interface Ticket {
        val scope: ProgramScope
        val epoch: Long
        val operation: Long
        val boundary: ProgramBoundary
    }

    // Carries the failure to restore if a reload fails, and the data to keep showing while
    // loading.
    private data class OpenTicket(
        override val scope: ProgramScope,
        override val epoch: Long,
        override val operation: Long,
        override val boundary: ProgramBoundary,
        val retained: ProgramCompletionRetained?,
        val intent: ProgramCompletionIntent,
        val sessionId: String,
        val failureToPreserve: ProgramCompletionState.Failed?,
    ) : Ticket

    // The intent holds the request once built, so retries re-post the same mutation.
    private data class FinishTicket(
        override val scope: ProgramScope,
        override val epoch: Long,
        override val operation: Long,
        override val boundary: ProgramBoundary,
        val execution: SoloVbtSessionExecutionRead,
        val intent: ProgramCompletionIntent.Finish,
    ) : Ticket

    // The request carries the idempotency key that is reused on retry.
    private data class AdvanceTicket(
        override val scope: ProgramScope,
        override val epoch: Long,
        override val operation: Long,
        override val boundary: ProgramBoundary,
        val retained: ProgramCompletionRetained,
        val request: ProgramAdvanceCreate,
    ) : Ticket

    // The intent records whether the server has already acknowledged the reopen.
    private data class ReopenTicket(
        override val scope: ProgramScope,
        override val epoch: Long,
        override val operation: Long,
        override val boundary: ProgramBoundary,
        val retained: ProgramCompletionRetained,
        val intent: ProgramCompletionIntent.Reopen,
    ) : Ticket
}
