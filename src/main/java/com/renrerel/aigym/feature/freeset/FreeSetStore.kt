/*
 * Drives one free bench-press set through a state machine published as a StateFlow. The steps are
 * preparation with a chosen weight, starting and stopping a real capture, reading back the
 * accepted set, and optionally loading a quick velocity analysis. Each suspending step takes a
 * Ticket of the configured scope, epoch and operation counter before it waits, and writes its
 * result only if current(ticket) still holds afterwards, so resets or newer operations silently
 * drop late results. The busy flag refuses a second suspending step while one is in flight. A
 * non-demo scope must be configured before prepare, and prepare must run before start.
 */
package com.renrerel.aigym.feature.freeset

import com.renrerel.aigym.core.capture.CaptureAdvanceOutcome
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
import com.renrerel.aigym.feature.program.ProgramScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * boundaryFactory is invoked with the relevant scope at every accepted-set read and every
 * quick-analysis load, not once per store.
 */
class FreeSetStore(
    private val boundaryFactory: (ProgramScope) -> FreeSetBoundary,
) : ScopeInvalidator {
    /**
     * A snapshot of the three guards taken when a suspending step begins; current() compares it
     * field by field with the live values.
     */
    private data class Ticket(val scope: ProgramScope, val epoch: Long, val operation: Long)
    /**
     * Starts as Unconfigured and returns there on every configure to a new scope and on every
     * invalidate.
     */
    private val mutableState = MutableStateFlow<FreeSetState>(FreeSetState.Unconfigured)
    val state: StateFlow<FreeSetState> = mutableState.asStateFlow()
    private var scope: ProgramScope? = null
    /**
     * Bumped by every reset of the flow (configure, invalidate, prepare, prepareAnother,
     * recoverPending, restorePreparationAfterFailedStart), which makes every outstanding ticket
     * stale.
     */
    private var epoch: Long = 0
    /**
     * Bumped by the same resets and by every new ticket, so a newer step also stales an older one.
     * Example: start takes a ticket with epoch 3 and operation 7, and invalidate runs while
     * capture.start suspends; epoch becomes 4, so start returns false without touching state.
     */
    private var operation: Long = 0
    private var busy: Boolean = false
    /**
     * Held at scale 2, and not cleared by configure or invalidate, so the last chosen weight
     * carries into later Preparation states and into prepareAnother.
     */
    private var selectedWeightKg: BigDecimal = BigDecimal("60.00")
    /**
     * Demo scopes throw. Passing the already configured scope is a no-op that keeps the current
     * state; any other scope resets to Unconfigured and stales in-flight tickets.
     */
    fun configure(next: ProgramScope) {
        require(!next.isDemo)
        if (scope == next) return
        scope = next
        epoch += 1
        operation += 1
        busy = false
        mutableState.value = FreeSetState.Unconfigured
    }

    /**
     * With scope null, prepare throws until configure runs again, and current() fails for every
     * outstanding ticket.
     */
    fun invalidate() {
        scope = null
        epoch += 1
        operation += 1
        busy = false
        mutableState.value = FreeSetState.Unconfigured
    }

    /**
     * Keeps the flow only when the configured scope's generation equals the given one; an
     * unconfigured store is reset as well, because null never equals the generation.
     */
    override fun invalidateForSessionGeneration(generation: Long) {
        if (scope?.generation != generation) invalidate()
    }

    fun isConfiguredFor(candidate: ProgramScope): Boolean =
        !candidate.isDemo && scope == candidate

    /**
     * Throws when no scope is configured or when the training session id is not canonical.
     */
    fun prepare(linkage: FreeSetTrainingLinkage = FreeSetTrainingLinkage(), quickOnly: Boolean) {
        val current = requireNotNull(scope)
        // Only a canonical UUID string is accepted as a training session id.
        linkage.trainingSessionId?.let { id ->
            require(runCatching { UUID.fromString(id) }.getOrNull()?.toString() == id)
        }
        // Only Unconfigured or Preparation may be replaced, so a call during recording, delivery
        // or results leaves that state untouched.
        if (busy || (mutableState.value !is FreeSetState.Unconfigured && mutableState.value !is FreeSetState.Preparation)) return
        val state = mutableState.value as? FreeSetState.Preparation
        // Repeating the same linkage and quickOnly changes nothing, which keeps the existing
        // flowId and weight.
        if (state?.linkage == linkage && state.quickOnly == quickOnly) return
        epoch += 1
        operation += 1
        busy = false
        selectedWeightKg = state?.selectedWeightKg ?: selectedWeightKg
        // An existing Preparation keeps its flowId when linkage or quickOnly change; coming from
        // Unconfigured gets a fresh one.
        mutableState.value = FreeSetState.Preparation(
            current,
            linkage,
            quickOnly,
            selectedWeightKg,
            state?.flowId ?: UUID.randomUUID(),
        )
    }

    /**
     * Acts only in Preparation; zero or negative weights throw. Example: 82.5 becomes 82.50 and
     * 82.505 rounds to 82.51, and toPlainString later yields "82.50", the exact string that
     * recoverPending and acceptDelivered compare.
     */
    fun selectWeight(weightKg: BigDecimal) {
        val state = mutableState.value as? FreeSetState.Preparation ?: return
        require(weightKg > BigDecimal.ZERO)
        val normalized = weightKg.setScale(2, RoundingMode.HALF_UP)
        selectedWeightKg = normalized
        mutableState.value = state.copy(selectedWeightKg = normalized)
    }

    /**
     * Accepted only from Summary, AnalysisUnavailable or AnalysisRetry; every other state returns
     * false. The new Preparation gets a fresh flowId, so the next set has a new flow, while the
     * remembered weight carries over.
     */
    fun prepareAnother(): Boolean {
        val accepted = (mutableState.value as? FreeSetState.Summary)?.scope
            ?: (mutableState.value as? FreeSetState.AnalysisUnavailable)?.scope
            ?: (mutableState.value as? FreeSetState.AnalysisRetry)?.scope
            ?: return false
        val quickOnly = (mutableState.value as? FreeSetState.Summary)?.quickOnly
            ?: (mutableState.value as? FreeSetState.AnalysisUnavailable)?.quickOnly
            ?: (mutableState.value as? FreeSetState.AnalysisRetry)?.quickOnly
            ?: false
        val linkage = (mutableState.value as? FreeSetState.Summary)?.linkage
            ?: (mutableState.value as? FreeSetState.AnalysisUnavailable)?.linkage
            ?: (mutableState.value as? FreeSetState.AnalysisRetry)?.linkage
            ?: return false
        mutableState.value = FreeSetState.Preparation(
            accepted,
            linkage,
            quickOnly,
            selectedWeightKg,
            UUID.randomUUID(),
        )
        epoch += 1
        operation += 1
        busy = false
        return true
    }

    /**
     * Reattaches a capture snapshot to the current Preparation only if every field matches what
     * start would have sent for this store's scope and flow; any mismatch returns false and leaves
     * state as it was.
     */
    fun recoverPending(snapshot: CaptureSnapshot, expectedFlowId: UUID, quickOnly: Boolean): Boolean {
        val current = scope ?: return false
        if (busy) return false
        val context = snapshot.context
        // Mirrors the request built in start: real mode, same account and athlete, free-set
        // purpose, no revision, idempotency key or prescription fields, a clientSetId equal in
        // context and metadata, and setOrigin EXTRA_SET exactly when a training session id is
        // present.
        if (context.owner.mode != CaptureMode.REAL ||
            context.owner.canonicalAccountId != current.accountId ||
            context.owner.canonicalAthleteId != current.athleteId ||
            context.purpose != CapturePurpose.FREE_SET ||
            context.expectedRevision != null ||
            context.advanceIdempotencyKey != null ||
            context.uploadMetadata.prescriptionId != null ||
            context.uploadMetadata.setOrdinal != null ||
            context.uploadMetadata.setType != null ||
            context.uploadMetadata.athleteId != current.athleteId ||
            context.uploadMetadata.clientSetId != context.clientSetId ||
            context.uploadMetadata.setOrigin != if (context.uploadMetadata.trainingSessionId == null) null else RawSetOrigin.EXTRA_SET
        ) return false
        val preparation = mutableState.value as? FreeSetState.Preparation ?: return false
        // Weight is compared as text, so a context weight of "60" does not match a preparation
        // weight of 60.00, whose plain string is "60.00".
        if (preparation.scope != current ||
            preparation.flowId != expectedFlowId ||
            preparation.linkage.trainingSessionId != context.uploadMetadata.trainingSessionId ||
            preparation.selectedWeightKg.toPlainString() != context.uploadMetadata.weight ||
            preparation.quickOnly != quickOnly ||
            context.contextId != expectedFlowId
        ) return false
        val attempt = FreeSetAttempt(
            flowId = context.contextId,
            clientCaptureId = context.clientCaptureId,
            clientSetId = UUID.fromString(context.clientSetId),
            weightKg = BigDecimal(context.uploadMetadata.weight),
            linkage = FreeSetTrainingLinkage(context.uploadMetadata.trainingSessionId),
            quickOnly = quickOnly,
        )
        // A finalized snapshot goes to ReportRetry so retryReport can read the set, but a
        // finalized snapshot without an accepted set id returns false with state unchanged; every
        // other phase becomes Attention.
        val next: FreeSetState = when (snapshot.phase) {
            CapturePhase.FINALIZED -> FreeSetState.ReportRetry(current, attempt, snapshot.acceptedSetId?.toString() ?: return false)
            CapturePhase.TERMINAL_ATTENTION -> FreeSetState.Attention(current, snapshot)
            else -> FreeSetState.Attention(current, snapshot)
        }
        epoch += 1
        operation += 1
        busy = false
        mutableState.value = next
        return true
    }

    /**
     * Retries the capture behind an Attention state, except in terminal phase. quickOnly comes
     * from the argument, not from the snapshot.
     */
    suspend fun retryPending(capture: RealCaptureFeature, quickOnly: Boolean): Boolean {
        val attention = mutableState.value as? FreeSetState.Attention ?: return false
        if (attention.snapshot.phase == CapturePhase.TERMINAL_ATTENTION) return false
        if (!matches(attention.scope, capture) || busy) return false
        val context = attention.snapshot.context
        val acceptedScope = attention.scope
        val ticket = Ticket(acceptedScope, epoch, ++operation)
        busy = true
        try {
            val advanced = capture.retry(attention.snapshot)
            // A stale ticket returns false without touching busy, which a newer step or a reset
            // now owns.
            if (!current(ticket)) return false
            val attempt = FreeSetAttempt(
                flowId = context.contextId,
                clientCaptureId = context.clientCaptureId,
                clientSetId = UUID.fromString(context.clientSetId),
                weightKg = BigDecimal(context.uploadMetadata.weight),
                linkage = FreeSetTrainingLinkage(context.uploadMetadata.trainingSessionId),
                quickOnly = quickOnly,
            )
            // Any outcome other than a recorded set leaves the flow in Delivering, where
            // acceptDelivered must complete it.
            if (advanced !is CaptureAdvanceOutcome.FreeSetRecorded) {
                busy = false
                mutableState.value = FreeSetState.Delivering(acceptedScope, attempt)
                return true
            }
            // busy is cleared first because readAccepted issues its own ticket and sets busy
            // again.
            busy = false
            return readAccepted(acceptedScope, attempt, advanced.setId.toString())
        } catch (cause: CancellationException) {
            if (current(ticket)) busy = false
            throw cause
        } catch (_: Exception) {
            if (current(ticket)) busy = false
            return false
        }
    }

    /**
     * Issues no ticket itself; readAccepted takes one and, on failure, returns to ReportRetry for
     * the same set id.
     */
    suspend fun retryReport(): Boolean {
        val retry = mutableState.value as? FreeSetState.ReportRetry ?: return false
        if (busy) return false
        return readAccepted(retry.scope, retry.attempt, retry.acceptedSetId)
    }

    /**
     * Handles only a Failed that wraps Delivering, the state stop leaves after a failed
     * capture.stop.
     */
    suspend fun recoverStoppedFailure(capture: RealCaptureFeature): Boolean {
        val failed = mutableState.value as? FreeSetState.Failed ?: return false
        val delivering = failed.retained as? FreeSetState.Delivering ?: return false
        if (!matches(delivering.scope, capture) || busy) return false
        val ticket = Ticket(delivering.scope, epoch, ++operation)
        busy = true
        try {
            capture.recoverStoppedFailure()
            if (!current(ticket)) return false
            val delivered = capture.finalizedFree(delivering.attempt.flowId)
            if (!current(ticket)) return false
            busy = false
            val setId = delivered?.acceptedSetId
            // The set is read only if the finalized snapshot has an accepted id and the same
            // capture and set ids as the attempt; otherwise the flow falls back to Delivering and
            // still returns true.
            if (delivered != null && setId != null &&
                delivered.context.clientCaptureId == delivering.attempt.clientCaptureId &&
                delivered.context.clientSetId == delivering.attempt.clientSetId.toString()
            ) {
                return readAccepted(delivering.scope, delivering.attempt, setId.toString())
            }
            mutableState.value = delivering
            return true
        } catch (cause: CancellationException) {
            if (current(ticket)) busy = false
            throw cause
        } catch (_: Exception) {
            if (current(ticket)) busy = false
            return false
        }
    }

    /**
     * Handles only a Failed that wraps Preparation, which start leaves after a failed
     * capture.start, and only while that preparation's scope is still configured.
     */
    fun restorePreparationAfterFailedStart(): Boolean {
        val failed = mutableState.value as? FreeSetState.Failed ?: return false
        val preparation = failed.retained as? FreeSetState.Preparation ?: return false
        if (scope != preparation.scope || busy) return false
        epoch += 1
        operation += 1
        mutableState.value = preparation
        return true
    }

    /**
     * Returns false before any change unless the state is Preparation, the capture matches the
     * scope, and readiness exists with the required streams and an authority.
     */
    suspend fun start(capture: RealCaptureFeature): Boolean {
        val preparation = mutableState.value as? FreeSetState.Preparation ?: return false
        if (!matches(preparation.scope, capture)) return false
        val readiness = capture.readiness.value ?: return false
        if (!readiness.hasRequiredStreams) return false
        val authority = readiness.authority ?: return false
        // Every start draws new capture and set ids but reuses the preparation's flowId, which
        // later checks compare with the context id.
        val attempt = FreeSetAttempt(
            flowId = preparation.flowId,
            clientCaptureId = UUID.randomUUID(),
            clientSetId = UUID.randomUUID(),
            weightKg = preparation.selectedWeightKg,
            linkage = preparation.linkage,
            quickOnly = preparation.quickOnly,
        )
        val ticket = Ticket(preparation.scope, epoch, ++operation)
        if (busy) return false
        busy = true
        // Starting is published before the suspension, so prepare and another start are refused
        // while the request is pending.
        mutableState.value = FreeSetState.Starting(preparation.scope, attempt)
        try {
            // The upload metadata carries the weight as plain string, the authority's kit id and
            // the scope's athlete; setOrigin is EXTRA_SET only when a training session is linked,
            // matching the checks in recoverPending and acceptDelivered.
            capture.start(
                CaptureStartRequest(
                    CapturePurpose.FREE_SET,
                    attempt.flowId,
                    UUID.randomUUID(),
                    1,
                    attempt.clientCaptureId,
                    RawSetUploadMetadata(
                        RawExerciseType.BENCH_PRESS,
                        attempt.weightKg.toPlainString(),
                        authority.kitId.toString(),
                        attempt.clientSetId.toString(),
                        preparation.scope.athleteId,
                        trainingSessionId = attempt.linkage.trainingSessionId,
                        setOrigin = if (attempt.linkage.trainingSessionId == null) null else RawSetOrigin.EXTRA_SET,
                    ),
                ),
            )
            if (!current(ticket)) return false
            busy = false
            mutableState.value = FreeSetState.Recording(preparation.scope, attempt)
            return true
        } catch (cause: CancellationException) {
            // On cancellation a current ticket restores the untouched Preparation.
            if (current(ticket)) {
                busy = false
                mutableState.value = preparation
            }
            throw cause
        } catch (_: Exception) {
            // Wrapping the preparation in Failed lets restorePreparationAfterFailedStart return to
            // it.
            if (current(ticket)) {
                busy = false
                mutableState.value = FreeSetState.Failed(preparation, "Не удалось начать запись.")
            }
            return false
        }
    }

    /**
     * Moves from Recording to Delivering before capture.stop; success stays in Delivering until
     * acceptDelivered receives the delivered set.
     */
    suspend fun stop(capture: RealCaptureFeature): Boolean {
        val recording = mutableState.value as? FreeSetState.Recording ?: return false
        if (!matches(recording.scope, capture) || busy) return false
        val ticket = Ticket(recording.scope, epoch, ++operation)
        busy = true
        mutableState.value = FreeSetState.Delivering(recording.scope, recording.attempt)
        try {
            capture.stop()
            if (!current(ticket)) return false
            busy = false
            return true
        } catch (cause: CancellationException) {
            // On cancellation the flow stays in Delivering.
            if (current(ticket)) {
                busy = false
                mutableState.value = FreeSetState.Delivering(recording.scope, recording.attempt)
            }
            throw cause
        } catch (_: Exception) {
            // The Failed wraps Delivering, which recoverStoppedFailure expects.
            if (current(ticket)) {
                busy = false
                mutableState.value = FreeSetState.Failed(
                    FreeSetState.Delivering(recording.scope, recording.attempt),
                    "Не удалось завершить запись.",
                )
            }
            return false
        }
    }

    /**
     * On success returns to Preparation with the attempt's flowId, weight and linkage, so the next
     * start reuses that flow id.
     */
    suspend fun cancel(capture: RealCaptureFeature): Boolean {
        val recording = mutableState.value as? FreeSetState.Recording ?: return false
        if (!matches(recording.scope, capture) || busy) return false
        val ticket = Ticket(recording.scope, epoch, ++operation)
        busy = true
        try {
            capture.cancelActive()
            if (!current(ticket)) return false
            busy = false
            mutableState.value = FreeSetState.Preparation(
                recording.scope,
                recording.attempt.linkage,
                recording.attempt.quickOnly,
                recording.attempt.weightKg,
                recording.attempt.flowId,
            )
            return true
        } catch (cause: CancellationException) {
            if (current(ticket)) busy = false
            throw cause
        } catch (_: Exception) {
            if (current(ticket)) busy = false
            return false
        }
    }

    /**
     * Checks the delivered context against the pending attempt before any suspension; any mismatch
     * returns false without changing state or busy.
     */
    suspend fun acceptDelivered(capture: RealCaptureFeature, delivered: CaptureSessionState.Delivered): Boolean {
        val delivering = mutableState.value as? FreeSetState.Delivering ?: return false
        val context = delivered.context
        if (busy) return false
        val expectedOrigin = if (delivering.attempt.linkage.trainingSessionId == null) null else RawSetOrigin.EXTRA_SET
        if (!(matches(delivering.scope, capture) &&
                context.owner.canonicalAccountId == delivering.scope.accountId &&
                context.owner.canonicalAthleteId == delivering.scope.athleteId &&
                context.purpose == CapturePurpose.FREE_SET &&
                context.contextId == delivering.attempt.flowId &&
                context.clientCaptureId == delivering.attempt.clientCaptureId &&
                context.clientSetId == delivering.attempt.clientSetId.toString() &&
                context.uploadMetadata.athleteId == delivering.scope.athleteId &&
                context.uploadMetadata.weight == delivering.attempt.weightKg.toPlainString() &&
                context.uploadMetadata.trainingSessionId == delivering.attempt.linkage.trainingSessionId &&
                context.uploadMetadata.setOrigin == expectedOrigin &&
                context.uploadMetadata.prescriptionId == null &&
                context.uploadMetadata.setOrdinal == null &&
                context.uploadMetadata.setType == null)
        ) return false
        val ticket = Ticket(delivering.scope, epoch, ++operation)
        busy = true
        val snapshot: CaptureSnapshot?
        try {
            // Rereads the finalized capture by flowId to confirm the delivered context.
            snapshot = capture.finalizedFree(delivering.attempt.flowId)
        } catch (cause: CancellationException) {
            if (current(ticket)) busy = false
            throw cause
        } catch (_: Exception) {
            if (current(ticket)) {
                busy = false
                mutableState.value = FreeSetState.Failed(delivering, "Не удалось прочитать сохранённый подход.")
            }
            return false
        }
        if (snapshot == null) {
            if (current(ticket)) {
                busy = false
                mutableState.value = FreeSetState.Failed(delivering, "Сохранённый подход не найден.")
            }
            return false
        }
        // The stored context must equal the delivered one as a whole, not just the fields checked
        // above.
        if (snapshot.context != context) {
            if (current(ticket)) {
                busy = false
                mutableState.value = FreeSetState.Failed(delivering, "Сохранённый подход не совпадает с записью.")
            }
            return false
        }
        // Stale results are dropped here so that only a current step can move on to read the set.
        if (!current(ticket)) return false
        val setId = snapshot.acceptedSetId?.toString()
        if (setId == null) {
            if (current(ticket)) {
                busy = false
                mutableState.value = FreeSetState.Failed(delivering, "Подход ещё не подтверждён.")
            }
            return false
        }
        if (!current(ticket)) return false
        // busy is cleared before readAccepted, which takes its own ticket.
        busy = false
        return readAccepted(delivering.scope, delivering.attempt, setId)
    }

    /**
     * Reads the accepted set through a boundary built for the scope, with the scope's generation.
     */
    private suspend fun readAccepted(scope: ProgramScope, attempt: FreeSetAttempt, setId: String): Boolean {
        val ticket = Ticket(scope, epoch, ++operation)
        busy = true
        val read = try {
            boundaryFactory(scope).acceptedSet(setId, scope.generation)
        } catch (cause: CancellationException) {
            if (current(ticket)) busy = false
            throw cause
        } catch (_: Exception) {
            // Every failure becomes ReportRetry with the same set id, so retryReport repeats
            // exactly this read.
            if (current(ticket)) {
                busy = false
                mutableState.value = FreeSetState.ReportRetry(scope, attempt, setId)
            }
            return false
        }
        if (!current(ticket)) return false
        busy = false
        // Without quickOnly the flow ends in Summary with no analysis.
        if (!attempt.quickOnly) {
            mutableState.value = FreeSetState.Summary(
                scope,
                read,
                null,
                attempt.linkage,
                false,
            )
            return true
        }
        // busy is already false here, which loadQuick requires before it will run.
        return loadQuick(scope, read, setId, attempt.linkage, attempt.quickOnly)
    }

    /**
     * Repeats the analysis for the accepted set stored in AnalysisRetry; loadQuick refuses while
     * busy.
     */
    suspend fun retryAnalysis(): Boolean {
        val retry = mutableState.value as? FreeSetState.AnalysisRetry ?: return false
        return loadQuick(retry.scope, retry.accepted, retry.acceptedSetId, retry.linkage, retry.quickOnly)
    }

    /**
     * Requires busy to be false. A null reason or a known one ends in Summary with the analysis
     * and returns true; example: "INVALID_LOAD" gives Summary, while any reason outside the set
     * gives AnalysisUnavailable and false.
     */
    private suspend fun loadQuick(
        accepted: ProgramScope,
        set: AcceptedSetRead,
        setId: String,
        linkage: FreeSetTrainingLinkage,
        quickOnly: Boolean,
    ): Boolean {
        if (busy) return false
        val ticket = Ticket(accepted, epoch, ++operation)
        busy = true
        try {
            val analysis = boundaryFactory(accepted).quickAnalysis(accepted.athleteId, setId, accepted.generation)
            if (!current(ticket)) return false
            busy = false
            val reason = analysis.unavailableReason
            if (reason == null || reason in KNOWN_UNAVAILABLE) {
                mutableState.value = FreeSetState.Summary(accepted, set, analysis, linkage, quickOnly)
                return true
            }
            mutableState.value = FreeSetState.AnalysisUnavailable(accepted, set, "Разбор скорости недоступен.", linkage, quickOnly)
            return false
        } catch (cause: CancellationException) {
            if (current(ticket)) busy = false
            throw cause
        } catch (caught: Exception) {
            // Transient failures offer AnalysisRetry; all other failures end in
            // AnalysisUnavailable, and both return false.
            if (current(ticket)) {
                busy = false
                if (caught.isTransientAnalysisFailure()) {
                    mutableState.value = FreeSetState.AnalysisRetry(accepted, set, setId, linkage, quickOnly)
                } else {
                    mutableState.value = FreeSetState.AnalysisUnavailable(
                        accepted,
                        set,
                        "Разбор скорости недоступен.",
                        linkage,
                        quickOnly,
                    )
                }
            }
            return false
        }
    }

    /**
     * The capture must be current and bound to the same account, athlete and session generation as
     * the flow's scope.
     */
    private fun matches(current: ProgramScope, capture: RealCaptureFeature): Boolean =
        capture.isCurrent.value &&
            capture.scope.accountId == current.accountId &&
            capture.scope.athleteId == current.athleteId &&
            capture.scope.sessionGeneration == current.generation

    /**
     * True only if no reset and no newer ticket happened since the ticket was taken.
     */
    private fun current(ticket: Ticket): Boolean =
        scope == ticket.scope && epoch == ticket.epoch && operation == ticket.operation

    /**
     * Any exception that is not an ApiException counts as transient; an ApiException counts only
     * for Transport or Server errors.
     */
    private fun Exception.isTransientAnalysisFailure(): Boolean {
        val error = (this as? ApiException)?.error ?: return true
        return error is ApiError.Transport || error is ApiError.Server
    }
    private companion object {
        /**
         * Reasons that still produce a Summary rather than AnalysisUnavailable.
         */
        val KNOWN_UNAVAILABLE: Set<String> = setOf(
            "NOT_BENCH_PRESS",
            "PHYSICAL_MEASUREMENT_REQUIRED",
            "MEAN_CONCENTRIC_VELOCITY_UNAVAILABLE",
            "MEAN_CONCENTRIC_VELOCITY_OUTSIDE_POPULATION_RANGE",
            "INVALID_LOAD",
        )
    }
}
