/*
 * Drives the client side of a prescribed training session as a state machine published through a
 * StateFlow. A plan read becomes Ready, a capture is started and stopped through
 * RealCaptureFeature, and the delivered assessment becomes Assessment or Manual. Rest, refresh,
 * load override and discard calls then go through a per-scope ProgramExecutionBoundary. All
 * mutable fields are guarded by one lock, and long calls run outside it under a Ticket holding the
 * scope, epoch and operation numbers taken when the call began; results are written back only if
 * that ticket still matches, so a configure or invalidate during a call drops its result. The busy
 * flag admits one capture or network operation at a time, and pending manual, discard and override
 * intents outlive failures so a retry reuses the same idempotency key.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.core.capture.CaptureAdvanceOutcome
import com.renrerel.aigym.core.capture.CaptureContext
import com.renrerel.aigym.core.capture.CaptureMode
import com.renrerel.aigym.core.capture.CapturePhase
import com.renrerel.aigym.core.capture.CapturePurpose
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.CaptureSnapshot
import com.renrerel.aigym.core.capture.CaptureStartRequest
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.network.RawExerciseType
import com.renrerel.aigym.core.network.RawSetOrigin
import com.renrerel.aigym.core.network.RawSetUploadMetadata
import com.renrerel.aigym.core.session.ScopeInvalidator
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * boundaryFactory is called afresh for each network request with the scope that request runs
 * under. newIdempotencyKey supplies keys for start, manual, override and discard requests, and
 * start parses its result with UUID.fromString, so a replacement generator must return UUID
 * strings.
 */
class ProgramExecutionStore(
    private val boundaryFactory: (ProgramScope) -> ProgramExecutionBoundary,
    private val newIdempotencyKey: () -> String = { UUID.randomUUID().toString() },
) : ScopeInvalidator {
    // Guards scope, busy, epoch, operation and the three pending intents.
    private val lock = Any()
    private val mutableState = MutableStateFlow<ProgramExecutionState>(ProgramExecutionState.Unconfigured)
    private var scope: ProgramScope? = null
    // True while a capture or boundary call owned by a Ticket is in flight; begin and the start,
    // stop and cancel paths refuse to run while it is set.
    private var busy = false
    // Advanced only by configure and invalidate, so every Ticket issued before a reconfiguration
    // stops matching.
    private var epoch = 0L
    // Advanced by each reconfiguration and by each operation that takes a Ticket, so only the most
    // recently started operation may write its result.
    private var operation = 0L
    // Kept across failures until a manual call succeeds, recovers from a 409, or acceptDelivery or
    // a reconfiguration clears it, so a retried choice reuses the same idempotency key.
    private var pendingManual: ManualIntent? = null
    // Survives a failed repeatLatest; its acknowledged flag records that the server already
    // accepted the discard, so a retry skips straight to reading the refreshed plan.
    private var pendingDiscard: DiscardIntent? = null
    // Survives a failed keepOldLoad so the retry sends the same override request and idempotency
    // key.
    private var pendingOverride: OverrideIntent? = null
    val state: StateFlow<ProgramExecutionState> = mutableState.asStateFlow()

    fun configure(next: ProgramScope) {
        synchronized(lock) {
            // An equal scope is a no-op, so the current state and any pending intents are kept;
            // any other scope drops them and bumps both counters to orphan in-flight Tickets.
            if (scope == next) return
            scope = next
            epoch += 1
            operation += 1
            busy = false
            pendingManual = null
            pendingDiscard = null
            pendingOverride = null
            mutableState.value = ProgramExecutionState.Unconfigured
        }
    }

    // Performs the same reset as configure but leaves no scope, so every later call returns false
    // or does nothing until configure runs again.
    fun invalidate() {
        synchronized(lock) {
            scope = null
            epoch += 1
            operation += 1
            busy = false
            pendingManual = null
            pendingDiscard = null
            pendingOverride = null
            mutableState.value = ProgramExecutionState.Unconfigured
        }
    }

    // The generation argument is not consulted; any session generation change invalidates the
    // store.
    override fun invalidateForSessionGeneration(generation: Long) {
        invalidate()
    }

    // Accepts a plan only for a real, ACTIVE session while idle in Unconfigured or Ready, and
    // targets the first work prescription in list order that has no assessment. Example:
    // prescriptions p1, p2, p3 with an assessment for p1 yield Ready on p2; with all three
    // assessed the state becomes Finished with serverFinished false, since the server did not
    // report it finished.
    fun show(execution: SoloVbtSessionExecutionRead): Boolean = synchronized(lock) {
        val currentScope = scope ?: return false
        if (currentScope.isDemo || execution.state != "ACTIVE") return false
        val current = mutableState.value
        if (busy || current !is ProgramExecutionState.Unconfigured && current !is ProgramExecutionState.Ready) return false
        val next = execution.workPrescriptions.firstOrNull { prescription ->
            execution.assessments.none { it.prescriptionId == prescription.prescriptionId }
        } ?: run {
            mutableState.value = ProgramExecutionState.Finished(currentScope, execution, serverFinished = false)
            return true
        }
        mutableState.value = ProgramExecutionState.Ready(currentScope, execution, next)
        true
    }

    // Unlike show, this does not check isDemo or the ACTIVE state; it hands the read to
    // replacePlanLocked, which can also produce Manual or server-finished states.
    fun refreshCurrent(execution: SoloVbtSessionExecutionRead): Boolean = synchronized(lock) {
        val currentScope = scope ?: return false
        if (busy) return false
        when (mutableState.value) {
            is ProgramExecutionState.Unconfigured,
            is ProgramExecutionState.Ready,
            -> replacePlanLocked(currentScope, execution)
            else -> return false
        }
        true
    }

    // Adopts an unfinalized capture snapshot that belongs to this real scope and session,
    // rebuilding the attempt from the snapshot's stored context instead of generating new IDs, so
    // delivery continues with the original client IDs, revision and idempotency key. It does not
    // consult the current state or busy before overwriting the state.
    fun recoverPending(
        snapshot: CaptureSnapshot,
        execution: SoloVbtSessionExecutionRead,
    ): Boolean = synchronized(lock) {
        val currentScope = scope ?: return false
        val context = snapshot.context
        if (snapshot.phase == CapturePhase.FINALIZED ||
            currentScope.isDemo ||
            context.owner.mode != CaptureMode.REAL ||
            context.owner.canonicalAccountId != currentScope.accountId ||
            context.owner.canonicalAthleteId != currentScope.athleteId ||
            context.purpose != CapturePurpose.SESSION_PRESCRIPTION ||
            context.contextId.toString() != execution.trainingSessionId
        ) return false
        // The prescription must match both ID and ordinal and appear exactly once, otherwise the
        // snapshot is ignored.
        val prescription = execution.workPrescriptions.singleOrNull {
            it.prescriptionId == context.prescriptionId.toString() && it.ordinal == context.ordinal
        } ?: return false
        // A snapshot needing terminal attention is surfaced as Attention before the upload
        // metadata checks, so it is shown even if its metadata no longer matches the plan.
        if (
            snapshot.phase == CapturePhase.TERMINAL_ATTENTION
        ) {
            mutableState.value = ProgramExecutionState.Attention(
                currentScope,
                execution,
                snapshot,
            )
            return true
        }
        val metadata = context.uploadMetadata
        // Formatted the same way as in start so the strings compare: an assigned load of 82.5
        // becomes "82.50" and 82.125 rounds half up to "82.13".
        val assignedWeight = prescription.assignedLoadKg.setScale(2, RoundingMode.HALF_UP).toPlainString()
        if (
            metadata.weight != assignedWeight ||
            metadata.trainingSessionId != execution.trainingSessionId ||
            metadata.prescriptionId != prescription.prescriptionId ||
            metadata.setOrigin != RawSetOrigin.PRESCRIBED ||
            metadata.setOrdinal != prescription.ordinal
        ) return false
        // requireNotNull throws IllegalArgumentException out of this method when the stored
        // context lacks a revision or advance key, and UUID.fromString throws when clientSetId is
        // not a UUID.
        val attempt = ProgramCaptureAttempt(
            ownerAccountId = currentScope.accountId,
            ownerAthleteId = currentScope.athleteId,
            generation = currentScope.generation,
            sessionId = execution.trainingSessionId,
            prescriptionId = prescription.prescriptionId,
            ordinal = prescription.ordinal,
            weight = assignedWeight,
            revision = requireNotNull(context.expectedRevision),
            advanceIdempotencyKey = requireNotNull(context.advanceIdempotencyKey),
            clientCaptureId = context.clientCaptureId,
            clientSetId = UUID.fromString(context.clientSetId),
        )
        // busy is cleared because a recovered Delivering state has no Ticket-owned call waiting to
        // finish it; acceptDelivery, which takes no Ticket, moves it on.
        busy = false
        mutableState.value = ProgramExecutionState.Delivering(currentScope, execution, prescription, attempt)
        true
    }

    // Runs in three phases: it reads Ready under the lock, validates the capture feature and
    // builds the attempt without the lock, then retakes the lock and proceeds only if the state is
    // still that same Ready, nothing is busy and the scope is current. The state is Starting while
    // capture.start runs; success moves to Recording, while failure or cancellation restores Ready
    // if the ticket still matches.
    suspend fun start(capture: RealCaptureFeature): Boolean {
        val ready = synchronized(lock) { mutableState.value as? ProgramExecutionState.Ready } ?: return false
        if (!current(ready.scope) ||
            !capture.isCurrent.value ||
            capture.scope.accountId != ready.scope.accountId ||
            capture.scope.athleteId != ready.scope.athleteId ||
            capture.scope.sessionGeneration != ready.scope.generation
        ) return false
        // Capture must report a readiness with the required streams and an authority owned by the
        // same real account, athlete and session generation as the scope.
        val readiness = capture.readiness.value ?: return false
        if (!readiness.hasRequiredStreams) return false
        val authority = readiness.authority ?: return false
        if (authority.owner.mode != CaptureMode.REAL ||
            authority.owner.canonicalAccountId != ready.scope.accountId ||
            authority.owner.canonicalAthleteId != ready.scope.athleteId ||
            authority.sessionGeneration != ready.scope.generation
        ) return false
        val prescription = ready.prescription
        // Fresh client capture and set IDs and a new advance key are generated for each attempt,
        // and the expected revision is copied from the plan being shown.
        val attempt = ProgramCaptureAttempt(
            ownerAccountId = ready.scope.accountId,
            ownerAthleteId = ready.scope.athleteId,
            generation = ready.scope.generation,
            sessionId = ready.execution.trainingSessionId,
            prescriptionId = prescription.prescriptionId,
            ordinal = prescription.ordinal,
            weight = prescription.assignedLoadKg.setScale(2, RoundingMode.HALF_UP).toPlainString(),
            revision = ready.execution.revision,
            advanceIdempotencyKey = UUID.fromString(newIdempotencyKey()),
            clientCaptureId = UUID.randomUUID(),
            clientSetId = UUID.randomUUID(),
        )
        val ticket = synchronized(lock) {
            // Rechecked because the state, scope or busy flag may have changed while the lock was
            // released for the checks above.
            if (busy || mutableState.value != ready || !currentLocked(ready.scope)) return false
            busy = true
            operation += 1
            Ticket(ready.scope, epoch, operation).also {
                mutableState.value = ProgramExecutionState.Starting(ready.scope, ready.execution, prescription, attempt)
            }
        }
        try {
            // exerciseType is fixed to BENCH_PRESS, and the upload metadata carries the session,
            // prescription, ordinal, origin and weight that recoverPending later checks against
            // the plan.
            capture.start(
                CaptureStartRequest(
                    purpose = CapturePurpose.SESSION_PRESCRIPTION,
                    contextId = UUID.fromString(attempt.sessionId),
                    prescriptionId = UUID.fromString(attempt.prescriptionId),
                    ordinal = attempt.ordinal,
                    clientCaptureId = attempt.clientCaptureId,
                    uploadMetadata = RawSetUploadMetadata(
                        exerciseType = RawExerciseType.BENCH_PRESS,
                        weight = attempt.weight,
                        kitId = authority.kitId.toString(),
                        clientSetId = attempt.clientSetId.toString(),
                        athleteId = attempt.ownerAthleteId,
                        trainingSessionId = attempt.sessionId,
                        prescriptionId = attempt.prescriptionId,
                        setOrdinal = attempt.ordinal,
                        setOrigin = RawSetOrigin.PRESCRIBED,
                    ),
                    expectedRevision = attempt.revision,
                    advanceIdempotencyKey = attempt.advanceIdempotencyKey,
                ),
            )
        } catch (exception: CancellationException) {
            // Cancellation restores Ready and rethrows so the caller's coroutine still cancels;
            // with a stale ticket, the state written by the reconfiguration is left alone.
            synchronized(lock) {
                if (currentLocked(ticket)) {
                    busy = false
                    mutableState.value = ready
                }
            }
            throw exception
        } catch (exception: Throwable) {
            // Any other failure is swallowed and reported as false after the same rollback.
            synchronized(lock) {
                if (currentLocked(ticket)) {
                    busy = false
                    mutableState.value = ready
                }
            }
            return false
        }
        return synchronized(lock) {
            // If the ticket went stale during capture.start, Recording is not written and false is
            // returned.
            if (!currentLocked(ticket)) return false
            busy = false
            mutableState.value = ProgramExecutionState.Recording(
                ready.scope,
                ready.execution,
                prescription,
                attempt,
            )
            true
        }
    }

    // Switches Recording to Delivering before calling capture.stop, and returns to Recording if
    // the stop fails. On success the state stays Delivering with busy released, waiting for
    // acceptDelivery to move it on.
    suspend fun stop(capture: RealCaptureFeature): Boolean {
        val recording = mutableState.value as? ProgramExecutionState.Recording ?: return false
        if (!current(recording.scope) ||
            !capture.isCurrent.value ||
            !captureMatches(capture, recording.attempt)
        ) return false
        val ticket = synchronized(lock) {
            if (busy || mutableState.value != recording || !currentLocked(recording.scope)) return false
            busy = true
            operation += 1
            Ticket(recording.scope, epoch, operation).also {
                mutableState.value = ProgramExecutionState.Delivering(
                    recording.scope,
                    recording.execution,
                    recording.prescription,
                    recording.attempt,
                )
            }
        }
        try {
            capture.stop()
        } catch (exception: CancellationException) {
            synchronized(lock) {
                if (currentLocked(ticket)) {
                    busy = false
                    mutableState.value = recording
                }
            }
            throw exception
        } catch (exception: Throwable) {
            synchronized(lock) {
                if (currentLocked(ticket)) {
                    busy = false
                    mutableState.value = recording
                }
            }
            return false
        }
        synchronized(lock) { if (currentLocked(ticket)) busy = false }
        return true
    }

    // Unlike stop, this leaves the state at Recording while capture.cancelActive runs and moves to
    // Ready on the same prescription only once it succeeds; a failure just clears busy, keeping
    // Recording.
    suspend fun cancel(capture: RealCaptureFeature): Boolean {
        val recording = mutableState.value as? ProgramExecutionState.Recording ?: return false
        if (!current(recording.scope) ||
            !capture.isCurrent.value ||
            !captureMatches(capture, recording.attempt)
        ) return false
        val ticket = synchronized(lock) {
            if (busy || mutableState.value != recording || !currentLocked(recording.scope)) return false
            busy = true
            operation += 1
            Ticket(recording.scope, epoch, operation)
        }
        try {
            capture.cancelActive()
        } catch (exception: CancellationException) {
            synchronized(lock) {
                if (currentLocked(ticket)) busy = false
            }
            throw exception
        } catch (exception: Throwable) {
            synchronized(lock) {
                if (currentLocked(ticket)) busy = false
            }
            return false
        }
        return synchronized(lock) {
            if (!currentLocked(ticket)) return false
            busy = false
            mutableState.value = ProgramExecutionState.Ready(
                recording.scope,
                recording.execution,
                recording.prescription,
            )
            true
        }
    }

    // Accepts the capture's advance outcome only when it is an Assessment and every identity in
    // the context, its upload metadata and the assessment agrees with the Delivering attempt,
    // including the set ID reported as accepted. An assessment in MANUAL_CHOICE_REQUIRED becomes
    // Manual, any other becomes Assessment; pendingManual is cleared first so a decision on this
    // new assessment gets a fresh idempotency key.
    fun acceptDelivery(
        context: CaptureContext,
        outcome: CaptureAdvanceOutcome,
        acceptedSetId: UUID,
    ): Boolean {
        val delivering = mutableState.value as? ProgramExecutionState.Delivering ?: return false
        val assessment = (outcome as? CaptureAdvanceOutcome.Assessment)?.value ?: return false
        if (!current(delivering.scope) ||
            context.owner.mode != CaptureMode.REAL ||
            context.owner.canonicalAccountId != delivering.scope.accountId ||
            context.owner.canonicalAthleteId != delivering.scope.athleteId ||
            context.purpose != CapturePurpose.SESSION_PRESCRIPTION ||
            context.contextId.toString() != delivering.attempt.sessionId ||
            context.prescriptionId.toString() != delivering.attempt.prescriptionId ||
            context.ordinal != delivering.attempt.ordinal ||
            context.clientCaptureId != delivering.attempt.clientCaptureId ||
            context.clientSetId != delivering.attempt.clientSetId.toString() ||
            context.expectedRevision != delivering.attempt.revision ||
            context.advanceIdempotencyKey != delivering.attempt.advanceIdempotencyKey ||
            context.prescriptionId.toString() != delivering.prescription.prescriptionId ||
            context.ordinal != delivering.prescription.ordinal ||
            context.uploadMetadata.trainingSessionId != delivering.execution.trainingSessionId ||
            context.uploadMetadata.prescriptionId != delivering.prescription.prescriptionId ||
            context.uploadMetadata.setOrdinal != delivering.prescription.ordinal ||
            context.uploadMetadata.setOrigin != RawSetOrigin.PRESCRIBED ||
            assessment.trainingSessionId != delivering.execution.trainingSessionId ||
            assessment.prescriptionId != delivering.prescription.prescriptionId ||
            assessment.sourceSetId != acceptedSetId.toString()
        ) return false
        pendingManual = null
        mutableState.value = if (assessment.state == "MANUAL_CHOICE_REQUIRED") {
            ProgramExecutionState.Manual(delivering.scope, delivering.execution, delivering.prescription, assessment)
        } else {
            ProgramExecutionState.Assessment(delivering.scope, delivering.execution, delivering.prescription, assessment)
        }
        return true
    }

    // The next set is looked up by ordinal, not by list position: an assessment at ordinal 2 looks
    // for ordinal 3, and if none exists the session is Finished locally. The rest deadline is
    // wall-clock based, so restSeconds 90 gives now plus 90000 ms.
    fun continueToRest() {
        val assessment = mutableState.value as? ProgramExecutionState.Assessment ?: return
        val nextOrdinal = assessment.assessment.ordinal + 1
        val nextIndex = assessment.execution.workPrescriptions.indexOfFirst { it.ordinal == nextOrdinal }
        if (nextIndex < 0) {
            mutableState.value = ProgramExecutionState.Finished(assessment.scope, assessment.execution, serverFinished = false)
        } else {
            // Without a server suggestion, the load falls back to the just-assessed prescription's
            // assigned load, unscaled, for example "82.5".
            val nextLoad = assessment.assessment.nextLoadKg?.toPlainString()
                ?: assessment.prescription.assignedLoadKg.toPlainString()
            mutableState.value = ProgramExecutionState.Rest(
                assessment.scope,
                assessment.execution,
                nextIndex,
                System.currentTimeMillis() + assessment.assessment.restSeconds * 1000L,
                assessment.assessment.restSeconds,
                nextLoad,
            )
        }
    }

    // Submits the athlete's choice for a Manual assessment. A pending intent is reused only for
    // the identical session, prescription, action and load, which keeps the idempotency key stable
    // across retries; a different choice is refused with false while one is pending.
    suspend fun manual(action: String, nextLoadKg: String? = null): Boolean {
        val manual = mutableState.value as? ProgramExecutionState.Manual ?: return false
        if (!current(manual.scope)) return false
        // The intent is recorded before begin, so it stays pending even when begin refuses to run.
        val intent = synchronized(lock) {
            val existing = pendingManual
            if (existing != null) {
                if (existing.sessionId != manual.execution.trainingSessionId ||
                    existing.prescriptionId != manual.assessment.prescriptionId ||
                    existing.request.action != action ||
                    existing.request.nextLoadKg != nextLoadKg
                ) return false
                existing
            } else {
                ManualIntent(
                    manual.execution.trainingSessionId,
                    manual.assessment.prescriptionId,
                    manual.assessment.sourceSetId,
                    ProgramManualDecisionCreate(
                        action,
                        nextLoadKg,
                        manual.assessment.revision,
                        newIdempotencyKey(),
                    ),
                ).also { pendingManual = it }
            }
        }
        val ticket = begin(manual.scope) ?: return false
        return try {
            val result = boundaryFactory(manual.scope).manual(
                manual.scope.athleteId,
                manual.scope.generation,
                intent.sessionId,
                intent.prescriptionId,
                intent.request,
            )
            // A response for another session, prescription or decision throws
            // IllegalArgumentException, which the Throwable handler turns into Failed.
            require(
                result.trainingSessionId == intent.sessionId &&
                    result.prescriptionId == intent.prescriptionId &&
                    result.decision == intent.request.action,
            )
            // busy and pendingManual are cleared before the state write, which is guarded by the
            // ticket again, so an operation that begins in between keeps its own state.
            synchronized(lock) {
                if (!currentLocked(ticket)) return false
                busy = false
                pendingManual = null
            }
            // A server FINISHED state ends the session regardless of any remaining prescriptions.
            if (result.state == "FINISHED") {
                synchronized(lock) {
                    if (currentLocked(ticket)) {
                        mutableState.value = ProgramExecutionState.Finished(manual.scope, manual.execution, serverFinished = true)
                    }
                }
            } else {
                val nextOrdinal = manual.assessment.ordinal + 1
                val nextIndex = manual.execution.workPrescriptions.indexOfFirst { it.ordinal == nextOrdinal }
                synchronized(lock) {
                    if (currentLocked(ticket)) {
                        mutableState.value = if (nextIndex < 0) {
                            ProgramExecutionState.Finished(manual.scope, manual.execution, serverFinished = false)
                        } else {
                            // Unlike continueToRest, the fallback load here is the next
                            // prescription's assigned load.
                            ProgramExecutionState.Rest(
                                manual.scope,
                                manual.execution,
                                nextIndex,
                                System.currentTimeMillis() + manual.assessment.restSeconds * 1000L,
                                manual.assessment.restSeconds,
                                result.nextLoadKg ?: manual.execution.workPrescriptions[nextIndex].assignedLoadKg.toPlainString(),
                            )
                        }
                    }
                }
            }
            true
        } catch (exception: CancellationException) {
            synchronized(lock) { if (currentLocked(ticket)) busy = false }
            throw exception
        } catch (exception: Throwable) {
            // On a 409 ClientRejection the store re-reads the session and rebuilds its state
            // through replacePlanLocked, dropping the pending intent and returning true.
            if (exception is ApiException &&
                (exception.error as? ApiError.ClientRejection)?.statusCode == 409
            ) {
                try {
                    val read = boundaryFactory(manual.scope).current(
                        manual.scope.athleteId,
                        manual.scope.generation,
                        intent.sessionId,
                    )
                    return synchronized(lock) {
                        if (!currentLocked(ticket)) return false
                        busy = false
                        pendingManual = null
                        replacePlanLocked(manual.scope, read)
                        true
                    }
                } catch (conflict: CancellationException) {
                    synchronized(lock) { if (currentLocked(ticket)) busy = false }
                    throw conflict
                } catch (conflict: Throwable) {
                    // A failed conflict recovery yields to the ordinary store failure below.
                }
            }
            // Failed keeps the Manual state as retained, so restore can bring it back;
            // pendingManual stays set, so the retry repeats the same request.
            synchronized(lock) {
                if (currentLocked(ticket)) {
                    busy = false
                    mutableState.value = ProgramExecutionState.Failed(
                        manual.scope,
                        "Не удалось сохранить выбор.",
                        manual,
                    )
                }
            }
            false
        }
    }

    // Leaves Rest by re-reading the plan and taking the prescription at the stored index of the
    // refreshed list. A missing index finishes the session locally. A changed revision whose next
    // load differs from the load shown during rest becomes Stale unless keepOld is true; otherwise
    // the state becomes Ready on the refreshed prescription.
    suspend fun next(keepOld: Boolean = false): Boolean {
        val rest = mutableState.value as? ProgramExecutionState.Rest ?: return false
        if (!current(rest.scope)) return false
        val ticket = begin(rest.scope) ?: return false
        return try {
            val read = boundaryFactory(rest.scope).current(
                rest.scope.athleteId,
                rest.scope.generation,
                rest.execution.trainingSessionId,
            )
            if (!synchronized(lock) { currentLocked(ticket) }) return false
            val next = read.workPrescriptions.getOrNull(rest.nextIndex)
            if (next == null) {
                synchronized(lock) {
                    if (currentLocked(ticket)) {
                        busy = false
                        mutableState.value = ProgramExecutionState.Finished(rest.scope, read, serverFinished = false)
                    }
                }
                return true
            }
            // Loads are compared as plain strings, so values equal in amount but written with a
            // different scale, such as "85" and "85.0", count as different. Example: revision 7
            // moving to 8, with rest load "85" and refreshed "82.5", gives Stale.
            if (!keepOld && read.revision != rest.execution.revision &&
                next.assignedLoadKg.toPlainString() != rest.nextLoadKg
            ) {
                synchronized(lock) {
                    if (currentLocked(ticket)) {
                        busy = false
                        mutableState.value = ProgramExecutionState.Stale(
                            rest.scope,
                            read,
                            rest.nextIndex,
                            rest.nextLoadKg,
                            next,
                        )
                    }
                }
                return true
            }
            synchronized(lock) {
                if (!currentLocked(ticket)) return false
                busy = false
                mutableState.value = ProgramExecutionState.Ready(rest.scope, read, next)
            }
            true
        } catch (exception: CancellationException) {
            synchronized(lock) { if (currentLocked(ticket)) busy = false }
            throw exception
        } catch (exception: Throwable) {
            synchronized(lock) {
                if (currentLocked(ticket)) {
                    busy = false
                    mutableState.value = ProgramExecutionState.Failed(
                        rest.scope,
                        "Не удалось обновить следующий подход.",
                        rest,
                    )
                }
            }
            false
        }
    }

    // Moves from Stale to the server's refreshed plan and prescription without any network call.
    fun acceptRefreshed() {
        val stale = mutableState.value as? ProgramExecutionState.Stale ?: return
        mutableState.value = ProgramExecutionState.Ready(stale.scope, stale.execution, stale.refreshed)
    }

    // Asks the server to pin the load shown during rest onto the refreshed prescription. The
    // request carries the revision of the refreshed plan held in Stale, and an existing
    // pendingOverride is reused as is, so a retry after failure sends the same idempotency key.
    suspend fun keepOldLoad(): Boolean {
        val stale = mutableState.value as? ProgramExecutionState.Stale ?: return false
        val ticket = begin(stale.scope) ?: return false
        val intent = synchronized(lock) {
            pendingOverride ?: OverrideIntent(
                stale.execution.trainingSessionId,
                stale.refreshed.prescriptionId,
                SoloVbtPrescriptionLoadOverrideCreate(
                    BigDecimal(stale.oldLoadKg),
                    stale.execution.revision,
                    newIdempotencyKey(),
                ),
            ).also { pendingOverride = it }
        }
        return try {
            val read = boundaryFactory(stale.scope).overrideLoad(
                stale.scope.athleteId,
                stale.scope.generation,
                intent.sessionId,
                intent.prescriptionId,
                intent.request,
            )
            synchronized(lock) {
                if (!currentLocked(ticket)) return false
                busy = false
                pendingOverride = null
                // single throws unless exactly one prescription in the response has the requested
                // ID; that exception is caught below and ends in Failed.
                val refreshed = read.workPrescriptions.single { it.prescriptionId == intent.prescriptionId }
                mutableState.value = ProgramExecutionState.Ready(stale.scope, read, refreshed)
            }
            true
        } catch (exception: CancellationException) {
            synchronized(lock) { if (currentLocked(ticket)) busy = false }
            throw exception
        } catch (exception: Throwable) {
            // A 409 is handled as in manual: re-read, rebuild through replacePlanLocked, drop the
            // pending override.
            if (exception is ApiException &&
                (exception.error as? ApiError.ClientRejection)?.statusCode == 409
            ) {
                try {
                    val read = boundaryFactory(stale.scope).current(
                        stale.scope.athleteId,
                        stale.scope.generation,
                        intent.sessionId,
                    )
                    return synchronized(lock) {
                        if (!currentLocked(ticket)) return false
                        busy = false
                        pendingOverride = null
                        replacePlanLocked(stale.scope, read)
                        true
                    }
                } catch (conflict: CancellationException) {
                    synchronized(lock) { if (currentLocked(ticket)) busy = false }
                    throw conflict
                } catch (conflict: Throwable) {
                    // A failed conflict recovery yields to the ordinary store failure below.
                }
            }
            // Failed retains Stale, so restore returns to the choice between the refreshed load
            // and the old load.
            synchronized(lock) {
                if (currentLocked(ticket)) {
                    busy = false
                    mutableState.value = ProgramExecutionState.Failed(
                        stale.scope,
                        "Не удалось сохранить вес.",
                        stale,
                    )
                }
            }
            false
        }
    }

    // Discards the latest assessed set in up to three server calls: it reads the plan to find the
    // assessment with the highest ordinal, discards that set, then reads the plan again and
    // rebuilds the state through replacePlanLocked.
    suspend fun repeatLatest(): Boolean {
        val before = mutableState.value
        val execution = when (before) {
            is ProgramExecutionState.Assessment -> before.execution
            is ProgramExecutionState.Manual -> before.execution
            is ProgramExecutionState.Rest -> before.execution
            else -> return false
        }
        // Uses the store's current scope rather than one stored in the state.
        val retainedScope = scope ?: return false
        if (!current(retainedScope)) return false
        val ticket = begin(retainedScope) ?: return false
        return try {
            val pendingIntent = synchronized(lock) { pendingDiscard }
            // When a previous attempt already had its discard acknowledged, the first read is
            // skipped and only the final refresh is performed.
            val read = if (pendingIntent?.acknowledged == true) null
            else boundaryFactory(retainedScope).current(
                retainedScope.athleteId,
                retainedScope.generation,
                execution.trainingSessionId,
            )
            if (!synchronized(lock) { currentLocked(ticket) }) return false
            val latest = read?.assessments?.maxByOrNull(SoloVbtSetAssessmentRead::ordinal)
            // With no pending intent and no assessments there is nothing to discard, so busy is
            // cleared and false is returned without entering Failed.
            val intent = pendingIntent ?: run {
                val source = latest ?: run {
                    synchronized(lock) { if (currentLocked(ticket)) busy = false }
                    return false
                }
                val checkedRead = checkNotNull(read)
                val request = ProgramDiscardCreate(
                    checkedRead.revision,
                    newIdempotencyKey(),
                )
                DiscardIntent(
                    source.trainingSessionId,
                    source.prescriptionId,
                    source.sourceSetId,
                    request,
                ).also {
                    synchronized(lock) { pendingDiscard = it }
                }
            }
            // When a read was made, the intent must name the read's session and the latest source
            // set; a pending intent from an earlier attempt that no longer matches makes require
            // throw, which ends in Failed.
            read?.let {
                require(
                    intent.sessionId == it.trainingSessionId &&
                        intent.sourceSetId == checkNotNull(latest).sourceSetId,
                )
            }
            if (!intent.acknowledged) {
                boundaryFactory(retainedScope).discard(
                    retainedScope.athleteId,
                    retainedScope.generation,
                    intent.sessionId,
                    intent.sourceSetId,
                    intent.request,
                )
                // Marked acknowledged only if the pending intent was not replaced meanwhile, so a
                // failure in the following read does not resend the discard on retry.
                synchronized(lock) {
                    if (!currentLocked(ticket)) return false
                    if (pendingDiscard == intent) pendingDiscard = intent.copy(acknowledged = true)
                }
            }
            val refreshed = boundaryFactory(retainedScope).current(
                retainedScope.athleteId,
                retainedScope.generation,
                intent.sessionId,
            )
            synchronized(lock) {
                if (!currentLocked(ticket)) return false
                busy = false
                pendingDiscard = null
                replacePlanLocked(retainedScope, refreshed)
            }
            true
        } catch (exception: CancellationException) {
            synchronized(lock) { if (currentLocked(ticket)) busy = false }
            throw exception
        } catch (exception: Throwable) {
            // On a 409 the discard counts as done when the refreshed assessments no longer include
            // the pending intent's source set; otherwise the regular failure follows.
            if (exception is ApiException &&
                (exception.error as? ApiError.ClientRejection)?.statusCode == 409
            ) {
                try {
                    val refreshed = boundaryFactory(retainedScope).current(
                        retainedScope.athleteId,
                        retainedScope.generation,
                        execution.trainingSessionId,
                    )
                    synchronized(lock) {
                        if (!currentLocked(ticket)) return false
                        // The discard has taken effect once its source set no longer appears among the assessments.
                        if (refreshed.assessments.none { it.sourceSetId == intentSource() }) {
                            busy = false
                            pendingDiscard = null
                            replacePlanLocked(retainedScope, refreshed)
                            return true
                        }
                    }
                } catch (conflict: CancellationException) {
                    synchronized(lock) { if (currentLocked(ticket)) busy = false }
                    throw conflict
                } catch (conflict: Throwable) {
                    // A failed conflict recovery yields to the ordinary store failure below.
                }
            }
            // Failed retains the state from before the call, which is Assessment, Manual or Rest.
            synchronized(lock) {
                if (currentLocked(ticket)) {
                    busy = false
                    mutableState.value = ProgramExecutionState.Failed(
                        retainedScope,
                        "Не удалось повторить подход.",
                        before,
                    )
                }
            }
            false
        }
    }

    // Returns from Failed to the state it retained, without rechecking the scope or the plan.
    fun restore() {
        val retained = (mutableState.value as? ProgramExecutionState.Failed)?.retained ?: return
        mutableState.value = retained
    }

    // Same check as the locked variant, used outside the lock as an early exit before the check
    // made under it; demo scopes never count as current, so every operation refuses them.
    private fun current(expected: ProgramScope) = scope == expected && !expected.isDemo
    private fun currentLocked(expected: ProgramScope) = scope == expected && !expected.isDemo

    // Claims the busy flag and issues a Ticket for the next operation number, or returns null when
    // another operation holds busy or the scope is not current.
    private fun begin(expected: ProgramScope): Ticket? = synchronized(lock) {
        if (busy || !currentLocked(expected)) null
        else {
            busy = true
            operation += 1
            Ticket(expected, epoch, operation)
        }
    }

    // A ticket stays valid only while the scope is unchanged and no newer operation has started.
    private fun currentLocked(ticket: Ticket) =
        currentLocked(ticket.scope) && epoch == ticket.epoch && operation == ticket.operation

    // Reads pendingDiscard without taking the lock itself; its only caller invokes it inside a
    // synchronized block.
    private fun intentSource(): String? = pendingDiscard?.sourceSetId

    // The caller must hold the lock. It chooses in priority order: a server FINISHED plan; then
    // Manual when the highest-ordinal assessment needs a manual choice and its prescription
    // appears exactly once; then Ready on the first unassessed prescription; and finally a locally
    // decided Finished. Example: assessments at ordinals 1 and 2, with ordinal 2 in
    // MANUAL_CHOICE_REQUIRED, yield Manual on prescription 2 even if prescription 3 is unassessed.
    private fun replacePlanLocked(
        currentScope: ProgramScope,
        execution: SoloVbtSessionExecutionRead,
    ) {
        if (execution.state == "FINISHED") {
            mutableState.value = ProgramExecutionState.Finished(currentScope, execution, serverFinished = true)
            return
        }
        val manual = execution.assessments.maxByOrNull(SoloVbtSetAssessmentRead::ordinal)
            ?.takeIf { it.state == "MANUAL_CHOICE_REQUIRED" }
        if (manual != null) {
            val prescription = execution.workPrescriptions.singleOrNull {
                it.prescriptionId == manual.prescriptionId
            }
            if (prescription != null) {
                mutableState.value = ProgramExecutionState.Manual(currentScope, execution, prescription, manual)
                return
            }
        }
        val prescription = execution.workPrescriptions.firstOrNull { next ->
            execution.assessments.none { it.prescriptionId == next.prescriptionId }
        }
        mutableState.value = prescription?.let {
            ProgramExecutionState.Ready(currentScope, execution, it)
        } ?: ProgramExecutionState.Finished(currentScope, execution, serverFinished = false)
    }

    // Accepts only a capture that is recording or stopping, and compares its frozen snapshot with
    // every identity of the attempt, including the session generation, so stop and cancel refuse a
    // capture started for a different attempt.
    private fun captureMatches(
        capture: RealCaptureFeature,
        attempt: ProgramCaptureAttempt,
    ): Boolean {
        val snapshot = when (val state = capture.state.value) {
            is CaptureSessionState.Recording -> state.frozen
            is CaptureSessionState.Stopping -> state.frozen
            else -> return false
        }
        return snapshot.owner.mode == CaptureMode.REAL &&
            snapshot.owner.canonicalAccountId == attempt.ownerAccountId &&
            snapshot.owner.canonicalAthleteId == attempt.ownerAthleteId &&
            snapshot.sessionGeneration == attempt.generation &&
            snapshot.purpose == CapturePurpose.SESSION_PRESCRIPTION &&
            snapshot.contextId.toString() == attempt.sessionId &&
            snapshot.prescriptionId.toString() == attempt.prescriptionId &&
            snapshot.ordinal == attempt.ordinal &&
            snapshot.clientCaptureId == attempt.clientCaptureId &&
            snapshot.clientSetId == attempt.clientSetId.toString()
    }

    // Equality covers all three fields, so a ticket matches only the exact scope, epoch and
    // operation it was issued for.
    private data class Ticket(val scope: ProgramScope, val epoch: Long, val operation: Long)

    // sourceSetId is recorded but is not compared when an intent is reused.
    private data class ManualIntent(
        val sessionId: String,
        val prescriptionId: String,
        val sourceSetId: String,
        val request: ProgramManualDecisionCreate,
    )

    // acknowledged is set once the server has accepted the discard request, letting a retry skip
    // both the first read and the discard call.
    private data class DiscardIntent(
        val sessionId: String,
        val prescriptionId: String,
        val sourceSetId: String,
        val request: ProgramDiscardCreate,
        val acknowledged: Boolean = false,
    )

    // Has no acknowledged flag because the override and the read of its result come back from a
    // single boundary call.
    private data class OverrideIntent(
        val sessionId: String,
        val prescriptionId: String,
        val request: SoloVbtPrescriptionLoadOverrideCreate,
    )
}
