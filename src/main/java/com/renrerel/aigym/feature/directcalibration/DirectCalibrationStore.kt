/*
 * Holds the state of one direct calibration run for the configured program scope. It moves that
 * run through setup, preview, start, set discard, completion and retry, using a boundary chosen
 * per scope. Each network action first calls begin under the lock, which rejects overlapping work,
 * bumps the operation counter and switches to Loading. The suspend call then runs outside the lock
 * and publishes only if its ticket is still current, so results from superseded operations or
 * earlier scopes are dropped. Failures become a Failed state that remembers the intent, so retry
 * can resend the same request and idempotency key. Runs captured elsewhere enter through
 * applyCapturedRun and are stashed while a mutation is outstanding.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.program.ProgramFailure
import com.renrerel.aigym.feature.program.ProgramScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The two factories are chosen by ProgramScope.isDemo on every begin. keys supplies a fresh
 * idempotency key for each new start, completion or discard; the default yields random UUID
 * strings.
 */
public class DirectCalibrationStore(
    private val realBoundaryFactory: (ProgramScope) -> DirectCalibrationBoundary,
    private val demoBoundaryFactory: (ProgramScope) -> DirectCalibrationBoundary,
    private val keys: () -> String = { UUID.randomUUID().toString() },
) : ScopeInvalidator {
    // Guards every private var and every read-modify-write of mutableState; boundary calls never
    // run while it is held.
    private val lock = Any()
    private val mutableState =
        MutableStateFlow<DirectCalibrationState>(DirectCalibrationState.Unconfigured)

    // Read-only view for observers; its value changes only inside synchronized blocks.
    public val state: StateFlow<DirectCalibrationState> = mutableState.asStateFlow()

    // Scope accepted by configure; null after invalidate, so every scope check fails until
    // configure runs again.
    private var scope: ProgramScope? = null
    // Bumped only on configure and invalidate; tickets carry it so results started before a reset
    // cannot publish.
    private var epoch = 0L
    // Bumped by every begin, every reset and every applied capture, and publish requires the
    // ticket's number to match. Example: a load starts as operation 7, then a capture is applied
    // (8), so the load's later response fails currentLocked and is dropped.
    private var operation = 0L
    // True while a Start, Complete or Discard request is outstanding; it makes applyCapturedRun
    // stash instead of applying.
    private var inFlightMutation = false
    // Newest capture received during an outstanding mutation; publish may swap it in, and every
    // begin, publish and reset clears it.
    private var stashedCapture: DirectCalibrationRead? = null

    public fun configure(next: ProgramScope) {
        synchronized(lock) {
            // An equal scope is a no-op, keeping the current state and any in-flight ticket valid.
            if (scope == next) return
            scope = next
            // Bumping both counters makes every outstanding ticket stale, so late responses for
            // the old scope are discarded.
            epoch += 1L
            operation += 1L
            inFlightMutation = false
            stashedCapture = null
            mutableState.value = DirectCalibrationState.Setup(
                scope = next,
                inputs = DirectCalibrationInputs(),
            )
        }
    }

    // Resets like configure but leaves no scope, so begin, updateInputs and applyCapturedRun all
    // refuse until configure is called again.
    public fun invalidate() {
        synchronized(lock) {
            scope = null
            epoch += 1L
            operation += 1L
            inFlightMutation = false
            stashedCapture = null
            mutableState.value = DirectCalibrationState.Unconfigured
        }
    }

    // Returns true when the capture was either applied to state or stashed for the outstanding
    // mutation.
    public fun applyCapturedRun(expected: ProgramScope, run: DirectCalibrationRead): Boolean =
        synchronized(lock) {
            // This branch covers only a Loading state of this scope with a Start, Complete or
            // Discard outstanding.
            val loading = mutableState.value as? DirectCalibrationState.Loading
            if (loading != null &&
                loading.scope == expected &&
                scope == expected &&
                inFlightMutation
            ) {
                // A mutation is in flight: keep the newest capture until its response is published.
                val retained = loading.retained
                val stashed = stashedCapture
                // Stash rules: same non-null id as the run kept under Loading, revision at least
                // that run's, and strictly newer than any current stash. Example: retained at
                // revision 4 with a stash at 5; a capture at 5 is rejected, one at 6 replaces the
                // stash.
                if (retained?.id != null &&
                    retained.id == run.id &&
                    run.revision >= retained.revision &&
                    (stashed == null || run.revision > stashed.revision)
                ) {
                    stashedCapture = run
                    return true
                }
                return false
            }
            // Otherwise the capture needs a run already held for this scope, from Active or
            // retained by Loading or Failed; Setup, Completed and Unconfigured reject it.
            val previous = when (val current = mutableState.value) {
                is DirectCalibrationState.Active ->
                    current.run.takeIf { current.scope == expected }

                is DirectCalibrationState.Loading ->
                    current.retained?.takeIf { current.scope == expected }

                is DirectCalibrationState.Failed ->
                    current.retained?.takeIf { current.scope == expected }

                else -> null
            }?.takeIf { scope == expected } ?: return false
            // An equal revision passes, so the same capture arriving twice is simply republished.
            if (previous.id == null ||
                previous.id != run.id ||
                run.revision < previous.revision
            ) {
                return false
            }
            // Bumping operation supersedes a load or read still running, so its later response
            // cannot overwrite the captured run.
            operation += 1L
            inFlightMutation = false
            stashedCapture = null
            // Same COMPLETED mapping as publishRun.
            mutableState.value = if (run.state == "COMPLETED") {
                DirectCalibrationState.Completed(expected, run)
            } else {
                DirectCalibrationState.Active(expected, run)
            }
            return true
        }

    // The generation argument is ignored; any session generation change clears the store.
    override fun invalidateForSessionGeneration(generation: Long) {
        invalidate()
    }

    public fun updateInputs(
        expected: ProgramScope,
        inputs: DirectCalibrationInputs,
    ): Boolean = synchronized(lock) {
        // Building the request validates the inputs.
        runCatching {
            // Building the request is the validation step; if it throws, false is returned before
            // state is touched.
            DirectCalibrationPreviewCreate(
                inputs.startingLoadKg,
                inputs.loadIncrementKg,
            )
        }.getOrElse { return false }
        // Inputs are editable only in Setup for the current scope.
        val setup = mutableState.value as? DirectCalibrationState.Setup ?: return false
        if (scope != expected || setup.scope != expected) return false
        // Dropping the preview forces a fresh one, since start requires a preview that matches the
        // inputs.
        mutableState.value = setup.copy(inputs = inputs, preview = null)
        true
    }

    public suspend fun loadActive(expected: ProgramScope): Boolean {
        // begin returns null when another operation is Loading or the scope differs; no request is
        // sent then.
        val ticket = begin(expected, DirectCalibrationIntent.Load) ?: return false
        return try {
            val read = ticket.boundary.active(
                expected.athleteId,
                expected.generation,
            )
            // No active run while a failed Start, Complete or Discard is pending. The load fails
            // with RETRY, and failLoad keeps that pending intent so retry resends it instead of
            // falling back to Setup.
            if (read == null && ticket.retainedIntent != null) {
                failLoad(ticket, ProgramFailure.RETRY, false)
            } else if (read == null) {
                // With nothing pending, an absent run means setup again; a Load intent yields
                // default inputs.
                publish(
                    ticket,
                    DirectCalibrationState.Setup(
                        scope = expected,
                        inputs = ticket.inputsForSetup(),
                    ),
                )
            } else {
                // Any IllegalArgumentException raised here, including from requirePersisted, is
                // caught below as INVALID_RESPONSE with refresh required.
                publishRun(ticket, read.requirePersisted())
            }
        } catch (error: CancellationException) {
            // Cancellation still publishes a retryable Failed state when the ticket is current, so
            // the store does not stay in Loading; the exception is then rethrown.
            failLoad(ticket, ProgramFailure.RETRY, false)
            throw error
        } catch (error: ApiException) {
            // Client rejections set refreshRequired, which retry refuses; other API errors map
            // through programFailure.
            failLoad(
                ticket,
                error.programFailure(),
                error.error is ApiError.ClientRejection,
            )
        } catch (_: IllegalArgumentException) {
            fail(ticket, ProgramFailure.INVALID_RESPONSE, true)
        }
    }

    public suspend fun preview(expected: ProgramScope): Boolean {
        // Inputs are read under the lock; begin re-checks scope and Loading under the lock again.
        val inputs = synchronized(lock) {
            (mutableState.value as? DirectCalibrationState.Setup)
                ?.takeIf { scope == expected && it.scope == expected }
                ?.inputs
        } ?: return false
        val ticket = begin(expected, DirectCalibrationIntent.Preview(inputs)) ?: return false
        return try {
            // Built inside the try, so inputs that fail construction end as INVALID_RESPONSE.
            val request = DirectCalibrationPreviewCreate(
                inputs.startingLoadKg,
                inputs.loadIncrementKg,
            )
            val preview = ticket.boundary.preview(
                expected.athleteId,
                expected.generation,
                request,
            ).requirePreview()
            // The server must echo the requested loads, compared with compareTo rather than
            // equals; a mismatch throws IllegalArgumentException and becomes INVALID_RESPONSE.
            require(
                preview.startingLoadKg.compareTo(inputs.startingLoadKg) == 0 &&
                    preview.loadIncrementKg.compareTo(inputs.loadIncrementKg) == 0
            )
            publish(
                ticket,
                DirectCalibrationState.Setup(
                    scope = expected,
                    inputs = inputs,
                    preview = preview,
                ),
            )
        } catch (error: CancellationException) {
            // fail records this Preview as the Failed intent, so retry goes to retryPreview.
            fail(ticket, ProgramFailure.RETRY, false)
            throw error
        } catch (error: ApiException) {
            fail(
                ticket,
                error.programFailure(),
                error.error is ApiError.ClientRejection,
            )
        } catch (_: IllegalArgumentException) {
            fail(ticket, ProgramFailure.INVALID_RESPONSE, true)
        }
    }

    public suspend fun start(expected: ProgramScope): Boolean {
        val setup = synchronized(lock) {
            (mutableState.value as? DirectCalibrationState.Setup)
                ?.takeIf {
                    scope == expected &&
                        it.scope == expected &&
                        it.preview != null
                }
        } ?: return false
        // Cannot be null, because the takeIf above required a preview.
        val preview = setup.preview!!
        // This check runs before begin and outside any try, so a mismatch throws
        // IllegalArgumentException to the caller with state unchanged.
        require(
            preview.startingLoadKg.compareTo(setup.inputs.startingLoadKg) == 0 &&
                preview.loadIncrementKg.compareTo(setup.inputs.loadIncrementKg) == 0
        )
        // A new key is drawn per start call; retry reuses the request stored in the Start intent,
        // so a resend carries the same key.
        val request = DirectCalibrationStartCreate(
            startingLoadKg = setup.inputs.startingLoadKg,
            loadIncrementKg = setup.inputs.loadIncrementKg,
            idempotencyKey = keys(),
        )
        val ticket = begin(expected, DirectCalibrationIntent.Start(request)) ?: return false
        return sendStart(ticket, request)
    }

    public suspend fun complete(expected: ProgramScope): Boolean {
        // beginMutation returns null when no eligible Active run exists, and nothing is sent.
        val ticket = beginMutation(expected, complete = true) ?: return false
        return sendMutation(ticket)
    }

    public suspend fun discardLastSet(expected: ProgramScope): Boolean {
        val ticket = beginMutation(expected, complete = false) ?: return false
        return sendMutation(ticket)
    }

    public suspend fun retry(expected: ProgramScope): Boolean {
        // Only a Failed state whose refreshRequired is false can be retried; its stored intent
        // decides what is replayed.
        val failed = synchronized(lock) {
            (mutableState.value as? DirectCalibrationState.Failed)
                ?.takeIf {
                    scope == expected &&
                        it.scope == expected &&
                        !it.refreshRequired
                }
        } ?: return false
        return when (val intent = failed.intent) {
            // A Load intent remains only when no mutation was pending, because failLoad stores the
            // pending mutation in its place.
            DirectCalibrationIntent.Load -> loadActive(expected)
            is DirectCalibrationIntent.Preview -> retryPreview(expected, intent)
            is DirectCalibrationIntent.Start -> {
                // Start is resent with the stored request and key, without first reading the
                // server.
                val ticket = begin(expected, intent) ?: return false
                sendStart(ticket, intent.request)
            }

            is DirectCalibrationIntent.Complete,
            is DirectCalibrationIntent.Discard,
            -> retryMutation(expected, intent)
        }
    }

    // Unlike retry, this works from any non-Loading state, including a Failed state that requires
    // refresh. pendingMutationLocked ignores such failures, so the reload starts without a pending
    // intent.
    public suspend fun reloadAuthoritative(expected: ProgramScope): Boolean =
        loadActive(expected)

    private suspend fun retryPreview(
        expected: ProgramScope,
        intent: DirectCalibrationIntent.Preview,
    ): Boolean {
        // Because the state being retried holds a Preview intent, retainedIntent is normally null
        // here, and failLoad records this same Preview.
        val ticket = begin(expected, intent) ?: return false
        return try {
            val request = DirectCalibrationPreviewCreate(
                intent.inputs.startingLoadKg,
                intent.inputs.loadIncrementKg,
            )
            val preview = ticket.boundary.preview(
                expected.athleteId,
                expected.generation,
                request,
            ).requirePreview()
            // Same echo check as preview, against the stored inputs.
            require(
                preview.startingLoadKg.compareTo(intent.inputs.startingLoadKg) == 0 &&
                    preview.loadIncrementKg.compareTo(intent.inputs.loadIncrementKg) == 0
            )
            publish(
                ticket,
                DirectCalibrationState.Setup(
                    scope = expected,
                    inputs = intent.inputs,
                    preview = preview,
                ),
            )
        } catch (error: CancellationException) {
            failLoad(ticket, ProgramFailure.RETRY, false)
            throw error
        } catch (error: ApiException) {
            failLoad(
                ticket,
                error.programFailure(),
                error.error is ApiError.ClientRejection,
            )
        } catch (_: IllegalArgumentException) {
            fail(ticket, ProgramFailure.INVALID_RESPONSE, true)
        }
    }

    private fun beginMutation(
        expected: ProgramScope,
        complete: Boolean,
    ): Ticket? {
        val run = synchronized(lock) {
            (mutableState.value as? DirectCalibrationState.Active)
                ?.takeIf { scope == expected && it.scope == expected }
                ?.run
        } ?: return null
        // A run without an id cannot be mutated.
        val runId = run.id ?: return null
        // Complete only from READY_TO_COMPLETE; discard needs a run that is not COMPLETED and has
        // at least one step with a setId.
        if (complete && run.state != "READY_TO_COMPLETE") return null
        if (!complete &&
            (
                run.state == "COMPLETED" ||
                    run.steps.none { it.setId != null }
            )
        ) {
            return null
        }
        // expectedRevision pins the request to the run revision currently shown.
        val request = DirectCalibrationRevisionCreate(
            expectedRevision = run.revision,
            idempotencyKey = keys(),
        )
        val intent = if (complete) {
            DirectCalibrationIntent.Complete(runId, request)
        } else {
            DirectCalibrationIntent.Discard(runId, request)
        }
        // Can still return null if the state changed between the two locked sections.
        return begin(expected, intent)
    }

    private suspend fun retryMutation(
        expected: ProgramScope,
        intent: DirectCalibrationIntent,
    ): Boolean {
        val ticket = begin(expected, intent) ?: return false
        // Reads first to learn whether the failed mutation already reached the server before
        // replaying it.
        val read = try {
            ticket.boundary.active(
                expected.athleteId,
                expected.generation,
            )
        } catch (error: CancellationException) {
            // Read failures use fail, so the Failed intent stays the mutation being retried.
            fail(ticket, ProgramFailure.RETRY, false)
            throw error
        } catch (error: ApiException) {
            return fail(
                ticket,
                error.programFailure(),
                error.error is ApiError.ClientRejection,
            )
        } catch (_: IllegalArgumentException) {
            return fail(ticket, ProgramFailure.INVALID_RESPONSE, true)
        }
        // Retry routes only Complete and Discard here.
        val (request, runId) = when (intent) {
            is DirectCalibrationIntent.Complete -> intent.request to intent.runId
            is DirectCalibrationIntent.Discard -> intent.request to intent.runId
            else -> return false
        }
        // No active run: Setup with default inputs, since mutation intents carry none.
        if (read == null) {
            return publish(
                ticket,
                DirectCalibrationState.Setup(
                    scope = expected,
                    inputs = ticket.inputsForSetup(),
                ),
            )
        }
        val persisted = try {
            read.requirePersisted()
        } catch (_: IllegalArgumentException) {
            return fail(ticket, ProgramFailure.INVALID_RESPONSE, true)
        }
        // The same run still at the expected revision means the mutation did not apply, so it is
        // replayed with the same key. Any other run or revision is published as the server's
        // state. Example: expected 4, server at 5, so the run at 5 is published.
        return if (persisted.id == runId &&
            persisted.revision == request.expectedRevision
        ) {
            sendMutation(ticket)
        } else {
            publishRun(ticket, persisted)
        }
    }

    private suspend fun sendStart(
        ticket: Ticket,
        request: DirectCalibrationStartCreate,
    ): Boolean = try {
        val read = ticket.boundary.start(
            ticket.scope.athleteId,
            ticket.scope.generation,
            request,
        ).requirePersisted()
        // The started run must echo the requested loads, compared with compareTo.
        require(
            read.startingLoadKg.compareTo(request.startingLoadKg) == 0 &&
                read.loadIncrementKg.compareTo(request.loadIncrementKg) == 0
        )
        publishRun(ticket, read)
    } catch (error: CancellationException) {
        fail(ticket, ProgramFailure.RETRY, false)
        throw error
    } catch (error: ApiException) {
        fail(
            ticket,
            error.programFailure(),
            error.error is ApiError.ClientRejection,
        )
    } catch (_: IllegalArgumentException) {
        fail(ticket, ProgramFailure.INVALID_RESPONSE, true)
    }

    private suspend fun sendMutation(ticket: Ticket): Boolean {
        val intent = ticket.intent
        return try {
            val read = when (intent) {
                is DirectCalibrationIntent.Complete ->
                    ticket.boundary.complete(
                        ticket.scope.athleteId,
                        ticket.scope.generation,
                        intent.runId,
                        intent.request,
                    )

                is DirectCalibrationIntent.Discard ->
                    ticket.boundary.discardLastSet(
                        ticket.scope.athleteId,
                        ticket.scope.generation,
                        intent.runId,
                        intent.request,
                    )

                else -> return false
            }.requirePersisted()
            val completing = intent is DirectCalibrationIntent.Complete
            val (request, runId) = when (intent) {
                is DirectCalibrationIntent.Complete ->
                    intent.request to intent.runId

                is DirectCalibrationIntent.Discard ->
                    intent.request to intent.runId

                else -> return false
            }
            // Response checks: same run id, revision not below the expected one, and a completion
            // must return COMPLETED. Example: expected 4 and response at 3, so INVALID_RESPONSE
            // with refresh required.
            if (read.id != runId ||
                read.revision < request.expectedRevision ||
                (completing && read.state != "COMPLETED")
            ) {
                return fail(ticket, ProgramFailure.INVALID_RESPONSE, true)
            }
            publishRun(ticket, read)
        } catch (error: CancellationException) {
            fail(ticket, ProgramFailure.RETRY, false)
            throw error
        } catch (error: ApiException) {
            // A client rejection triggers a server read instead of an immediate failure.
            if (error.error is ApiError.ClientRejection) {
                reconcileConflict(ticket)
            } else {
                // Other API errors stay retryable (refreshRequired false), even when
                // programFailure maps to REFRESH or UNAUTHORIZED.
                fail(ticket, error.programFailure(), false)
            }
        } catch (_: IllegalArgumentException) {
            fail(ticket, ProgramFailure.INVALID_RESPONSE, true)
        }
    }

    private suspend fun reconcileConflict(ticket: Ticket): Boolean {
        val intent = ticket.intent
        val read = try {
            ticket.boundary.active(
                ticket.scope.athleteId,
                ticket.scope.generation,
            )
        } catch (error: CancellationException) {
            fail(ticket, ProgramFailure.RETRY, false)
            throw error
        } catch (error: ApiException) {
            // Unlike the initial request, any API error here requires a refresh.
            return fail(ticket, error.programFailure(), true)
        } catch (_: IllegalArgumentException) {
            return fail(ticket, ProgramFailure.INVALID_RESPONSE, true)
        }
        if (read == null) {
            return publish(
                ticket,
                DirectCalibrationState.Setup(
                    scope = ticket.scope,
                    inputs = ticket.inputsForSetup(),
                ),
            )
        }
        val persisted = try {
            read.requirePersisted()
        } catch (_: IllegalArgumentException) {
            return fail(ticket, ProgramFailure.INVALID_RESPONSE, true)
        }
        val (request, runId) = when (intent) {
            is DirectCalibrationIntent.Complete ->
                intent.request to intent.runId

            is DirectCalibrationIntent.Discard ->
                intent.request to intent.runId

            else -> return false
        }
        // If the server still holds the same run at the expected revision, the rejection is not
        // explained by a newer state, so REFRESH blocks retry. Otherwise the newer server run is
        // published.
        return if (persisted.id == runId &&
            persisted.revision == request.expectedRevision
        ) {
            fail(ticket, ProgramFailure.REFRESH, true)
        } else {
            publishRun(ticket, persisted)
        }
    }

    private fun begin(
        expected: ProgramScope,
        intent: DirectCalibrationIntent,
    ): Ticket? = synchronized(lock) {
        // One operation at a time: a Loading state blocks new work until its ticket publishes or
        // is superseded.
        if (scope != expected ||
            mutableState.value is DirectCalibrationState.Loading
        ) {
            return null
        }
        inFlightMutation =
            intent is DirectCalibrationIntent.Start ||
            intent is DirectCalibrationIntent.Complete ||
            intent is DirectCalibrationIntent.Discard
        // A stash belongs to the previous mutation; clearing it keeps it out of this operation.
        stashedCapture = null
        operation += 1L
        // retained and retainedIntent are read from the state before Loading replaces it.
        val ticket = Ticket(
            scope = expected,
            epoch = epoch,
            operation = operation,
            boundary = boundary(expected),
            retained = retainedLocked(),
            retainedIntent = pendingMutationLocked(),
            intent = intent,
        )
        // Loading keeps the retained run, so applyCapturedRun and a later Failed state can still
        // use it.
        mutableState.value =
            DirectCalibrationState.Loading(expected, ticket.retained)
        ticket
    }

    private fun publishRun(
        ticket: Ticket,
        run: DirectCalibrationRead,
    ): Boolean = publish(
        ticket,
        if (run.state == "COMPLETED") {
            DirectCalibrationState.Completed(ticket.scope, run)
        } else {
            DirectCalibrationState.Active(ticket.scope, run)
        },
    )

    // Every state write from a ticket goes through here; it returns false without writing when the
    // ticket is stale.
    private fun publish(
        ticket: Ticket,
        value: DirectCalibrationState,
    ): Boolean = synchronized(lock) {
        if (!currentLocked(ticket)) return false
        val stashed = stashedCapture
        // Only Active or Completed values can be replaced by the stash; Setup and Failed never
        // are. Example: a mutation response at revision 5 with a stash at 6 publishes the stash.
        val valueRun = (value as? DirectCalibrationState.Active)?.run
            ?: (value as? DirectCalibrationState.Completed)?.run
        // A newer capture of the same run takes precedence over the published value.
        mutableState.value = if (
            stashed != null &&
            valueRun != null &&
            stashed.id == valueRun.id &&
            stashed.revision > valueRun.revision
        ) {
            if (stashed.state == "COMPLETED") {
                DirectCalibrationState.Completed(ticket.scope, stashed)
            } else {
                DirectCalibrationState.Active(ticket.scope, stashed)
            }
        } else {
            value
        }
        // Cleared for every published value, Failed included, ending the outstanding mutation.
        inFlightMutation = false
        stashedCapture = null
        true
    }

    // Always returns false, so callers can return it directly; the Failed state uses the ticket's
    // own intent.
    private fun fail(
        ticket: Ticket,
        error: ProgramFailure,
        refreshRequired: Boolean,
    ): Boolean {
        publish(
            ticket,
            DirectCalibrationState.Failed(
                scope = ticket.scope,
                retained = ticket.retained,
                intent = ticket.intent,
                error = error,
                refreshRequired = refreshRequired,
            ),
        )
        return false
    }

    // Prefers retainedIntent, so a failed read taken while a mutation was pending keeps that
    // mutation as what retry will resend.
    private fun failLoad(
        ticket: Ticket,
        error: ProgramFailure,
        refreshRequired: Boolean,
    ): Boolean {
        publish(
            ticket,
            DirectCalibrationState.Failed(
                scope = ticket.scope,
                retained = ticket.retained,
                intent = ticket.retainedIntent ?: ticket.intent,
                error = error,
                refreshRequired = refreshRequired,
            ),
        )
        return false
    }

    // Restores inputs from a Preview or Start intent; any other intent gives default inputs.
    private fun Ticket.inputsForSetup(): DirectCalibrationInputs =
        when (val current = intent) {
            is DirectCalibrationIntent.Preview -> current.inputs
            is DirectCalibrationIntent.Start -> {
                DirectCalibrationInputs(
                    current.request.startingLoadKg,
                    current.request.loadIncrementKg,
                )
            }

            else -> DirectCalibrationInputs()
        }

    // Setup contributes its preview; Loading and Unconfigured give null, though begin never runs
    // from Loading.
    private fun retainedLocked(): DirectCalibrationRead? =
        when (val current = mutableState.value) {
            is DirectCalibrationState.Active -> current.run
            is DirectCalibrationState.Completed -> current.run
            is DirectCalibrationState.Failed -> current.retained
            is DirectCalibrationState.Setup -> current.preview
            is DirectCalibrationState.Loading,
            DirectCalibrationState.Unconfigured,
            -> null
        }

    // A retryable Failed Start, Complete or Discard; failures that require refresh yield null.
    private fun pendingMutationLocked(): DirectCalibrationIntent? = (
        mutableState.value as? DirectCalibrationState.Failed
        )
        ?.takeUnless { it.refreshRequired }
        ?.intent
        ?.takeIf {
            it is DirectCalibrationIntent.Start ||
                it is DirectCalibrationIntent.Complete ||
                it is DirectCalibrationIntent.Discard
        }

    // Must be called with the lock held; all three values must match for the ticket to be current.
    private fun currentLocked(ticket: Ticket): Boolean =
        scope == ticket.scope &&
            epoch == ticket.epoch &&
            operation == ticket.operation

    // Builds a new boundary from a factory on each begin.
    private fun boundary(scope: ProgramScope): DirectCalibrationBoundary =
        if (scope.isDemo) demoBoundaryFactory(scope) else realBoundaryFactory(scope)

    // Any ApiError variant not listed, client rejections included, maps to REFRESH.
    private fun ApiException.programFailure(): ProgramFailure = when (error) {
        is ApiError.Transport,
        is ApiError.Server,
        -> ProgramFailure.RETRY

        is ApiError.Unauthorized -> ProgramFailure.UNAUTHORIZED
        is ApiError.Decoding,
        is ApiError.InvalidResponse,
        -> ProgramFailure.INVALID_RESPONSE

        else -> ProgramFailure.REFRESH
    }

    // Snapshot taken at begin. scope, epoch and operation decide validity in currentLocked,
    // retained feeds Failed states, and retainedIntent is the pending mutation from the Failed
    // state that begin replaced.
    private data class Ticket(
        val scope: ProgramScope,
        val epoch: Long,
        val operation: Long,
        val boundary: DirectCalibrationBoundary,
        val retained: DirectCalibrationRead?,
        val retainedIntent: DirectCalibrationIntent?,
        val intent: DirectCalibrationIntent,
    )
}
