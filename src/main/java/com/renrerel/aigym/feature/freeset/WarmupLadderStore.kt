/*
 * Drives a warm-up ladder for one non-demo program scope as a state machine published through a
 * StateFlow. The flow runs load (propose rungs and resolve equipment), then record (start a
 * capture for one rung), then stop or cancel, then acceptDelivered, which returns to Ready once
 * the matching warm-up is reported. Each suspending operation takes a ticket from begin, which
 * sets busy and bumps operation, and writes its result only through settle. settle drops the
 * result if configure, invalidate or acceptDelivered changed scope, epoch or operation in between.
 * recoverPending and retry surface a pending capture as Attention and push it again.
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
import com.renrerel.aigym.core.network.RawExerciseType
import com.renrerel.aigym.core.network.RawSetOrigin
import com.renrerel.aigym.core.network.RawSetType
import com.renrerel.aigym.core.network.RawSetUploadMetadata
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import com.renrerel.aigym.feature.program.SoloVbtWorkPrescriptionRead
import com.renrerel.aigym.feature.settings.equipment.EquipmentProfileRead
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Scope-owned state for the warm-up ladder. Physical capture of each rung is delegated
 * to [RealCaptureFeature].
 */
class WarmupLadderStore(
    private val boundaryFactory: (ProgramScope) -> FreeSetBoundary,
) : ScopeInvalidator {
    /**
     * Starts Unconfigured and is written only on the store's own calls; observers read it through
     * state.
     */
    private val mutableState = MutableStateFlow<WarmupLadderState>(
        WarmupLadderState.Unconfigured,
    )
    val state: StateFlow<WarmupLadderState> = mutableState.asStateFlow()

    /**
     * Null means unconfigured; begin then refuses every ticket, because no ProgramScope equals
     * null.
     */
    private var scope: ProgramScope? = null
    /**
     * Bumped on every scope change or invalidate, so tickets issued before that can never settle.
     */
    private var epoch = 0L
    /**
     * Bumped by each begin and by configure, invalidate and acceptDelivered, so only the newest
     * ticket can pass isCurrent.
     */
    private var operation = 0L
    /**
     * True from begin until settle (or a reset), which keeps a second ticketed operation from
     * starting.
     */
    private var busy = false

    /**
     * Throws IllegalArgumentException for a demo scope. The same scope is a no-op that keeps the
     * current state and any running operation; a different scope discards both.
     */
    fun configure(next: ProgramScope) {
        require(!next.isDemo)
        if (next == scope) return
        scope = next
        epoch += 1L
        operation += 1L
        busy = false
        mutableState.value = WarmupLadderState.Unconfigured
    }

    /**
     * Also makes every outstanding ticket stale, so a suspended operation that resumes later
     * changes nothing.
     */
    fun invalidate() {
        scope = null
        epoch += 1L
        operation += 1L
        busy = false
        mutableState.value = WarmupLadderState.Unconfigured
    }

    /**
     * Keeps the store only when its scope has this generation; with no scope, null never equals
     * the Long, so invalidate runs again.
     */
    override fun invalidateForSessionGeneration(generation: Long) {
        if (scope?.generation != generation) invalidate()
    }

    fun isConfiguredFor(candidate: ProgramScope): Boolean =
        !candidate.isDemo && scope == candidate

    /**
     * Returns false when refused or superseded, and true when settle wrote a Ready state,
     * including the Ready with no rungs left after a failure.
     */
    suspend fun load(
        execution: SoloVbtSessionExecutionRead,
        prescription: SoloVbtWorkPrescriptionRead,
        equipment: EquipmentProfileRead,
    ): Boolean {
        val owner = scope ?: return false
        // Refused while busy, from Loading, Recording or any other active state, for a
        // non-"ACTIVE" execution, or once an assessment exists for this prescription.
        if (busy || (mutableState.value !is WarmupLadderState.Unconfigured &&
                mutableState.value !is WarmupLadderState.Ready) ||
            execution.state != "ACTIVE" ||
            execution.assessments.any { it.prescriptionId == prescription.prescriptionId }
        ) return false
        val ticket = begin(owner) ?: return false
        mutableState.value = WarmupLadderState.Loading(owner)
        // An empty proposal settles Ready with no rungs and never calls the boundary.
        val proposed = WarmupLadder.propose(prescription.assignedLoadKg, equipment)
        if (proposed.isEmpty()) {
            return settle(
                ticket,
                WarmupLadderState.Ready(
                    scope = owner,
                    execution = execution,
                    prescription = prescription,
                    equipment = equipment,
                    rungs = emptyList(),
                ),
            )
        }
        return try {
            // Reads line up index for index with proposed, so confirmed can pair each rung with
            // its own resolution.
            val reads = buildList {
                proposed.forEachIndexed { index, rung ->
                    // The first rung is not resolved against the equipment boundary.
                    add(if (index == 0) {
                        null
                    } else {
                        // A fresh boundary from boundaryFactory is built for every rung after the
                        // first.
                        boundaryFactory(owner)
                            .resolveEquipment(owner.athleteId, rung.loadKg, owner.generation)
                    })
                    // Checked after each suspension point. A stale ticket returns without settle,
                    // leaving state and busy to whichever call advanced the counters.
                    if (!isCurrent(ticket)) {
                        return false
                    }
                }
            }
            settle(
                ticket,
                WarmupLadderState.Ready(
                    scope = owner,
                    execution = execution,
                    prescription = prescription,
                    equipment = equipment,
                    rungs = WarmupLadder.confirmed(proposed, reads, prescription.assignedLoadKg),
                ),
            )
        } catch (cancelled: CancellationException) {
            // Cancellation resets to Unconfigured and is rethrown so the coroutine still ends as
            // cancelled.
            settle(ticket, WarmupLadderState.Unconfigured)
            throw cancelled
        } catch (error: Exception) {
            // Any other failure keeps the reads out and settles Ready with an empty ladder.
            settle(
                ticket,
                WarmupLadderState.Ready(owner, execution, prescription, equipment, emptyList()),
            )
        }
    }

    /**
     * ordinal must match exactly one rung; a missing or duplicated ordinal is refused.
     */
    suspend fun record(
        capture: RealCaptureFeature,
        ordinal: Int,
        editedLoadKg: BigDecimal? = null,
    ): Boolean {
        val ready = mutableState.value as? WarmupLadderState.Ready ?: return false
        val rung = ready.rungs.singleOrNull { it.ordinal == ordinal } ?: return false
        if (!capture.matches(ready.scope) || ready.execution.state != "ACTIVE") return false
        // An edited load replaces the rung's load and is rounded half-up to two places, e.g.
        // 42.505 becomes 42.51 and 40 becomes 40.00. The result must be positive.
        val normalized = (editedLoadKg ?: rung.loadKg).setScale(2, RoundingMode.HALF_UP)
        if (normalized <= BigDecimal.ZERO) return false
        // The capture must report readiness with its required streams and an authority, whose
        // kitId goes into the upload.
        val readiness = capture.readiness.value ?: return false
        if (!readiness.hasRequiredStreams) return false
        val authority = readiness.authority ?: return false
        // New random IDs on every call, so each call to record is a separate capture attempt.
        val attempt = WarmupCaptureAttempt(
            clientCaptureId = UUID.randomUUID(),
            clientSetId = UUID.randomUUID(),
            ordinal = ordinal,
            loadKg = normalized,
        )
        val ticket = begin(ready.scope) ?: return false
        // Published before start suspends, so observers see Starting while the capture spins up.
        mutableState.value = WarmupLadderState.Starting(ready, rung, attempt)
        return try {
            // A malformed session or prescription ID throws inside this try and ends in Failed,
            // like any other start error.
            capture.start(
                CaptureStartRequest(
                    purpose = CapturePurpose.WARMUP_SET,
                    contextId = UUID.fromString(ready.execution.trainingSessionId),
                    prescriptionId = UUID.fromString(ready.prescription.prescriptionId),
                    ordinal = ordinal,
                    clientCaptureId = attempt.clientCaptureId,
                    uploadMetadata = RawSetUploadMetadata(
                        exerciseType = RawExerciseType.BENCH_PRESS,
                        weight = normalized.toPlainString(),
                        kitId = authority.kitId.toString(),
                        clientSetId = attempt.clientSetId.toString(),
                        athleteId = ready.scope.athleteId,
                        trainingSessionId = ready.execution.trainingSessionId,
                        setOrdinal = ordinal,
                        setOrigin = RawSetOrigin.EXTRA_SET,
                        setType = RawSetType.WARMUP,
                    ),
                ),
            )
            settle(ticket, WarmupLadderState.Recording(ready, rung, attempt))
        } catch (cancelled: CancellationException) {
            // Cancellation puts back the untouched Ready, so the rung can be recorded again.
            settle(ticket, ready)
            throw cancelled
        } catch (error: Exception) {
            // Failed keeps Ready as retained, which recoverStoppedFailure does not accept.
            settle(
                ticket,
                WarmupLadderState.Failed(
                    retained = ready,
                    message = "Не удалось начать запись.",
                ),
            )
        }
    }

    /**
     * Delivering is published before capture.stop and kept on success and on cancellation; only
     * acceptDelivered moves it on to Ready.
     */
    suspend fun stop(capture: RealCaptureFeature): Boolean {
        val recording = mutableState.value as? WarmupLadderState.Recording ?: return false
        if (!capture.matches(recording.ready.scope)) return false
        val ticket = begin(recording.ready.scope) ?: return false
        val delivering = WarmupLadderState.Delivering(
            ready = recording.ready,
            rung = recording.rung,
            attempt = recording.attempt,
        )
        mutableState.value = delivering
        return try {
            capture.stop()
            // If acceptDelivered ran while stop was suspended, operation has moved, so this settle
            // returns false and Ready stays.
            settle(ticket, delivering)
        } catch (cancelled: CancellationException) {
            settle(ticket, delivering)
            throw cancelled
        } catch (error: Exception) {
            // Failed retains Delivering, which is the only Failed shape recoverStoppedFailure will
            // accept.
            settle(
                ticket,
                WarmupLadderState.Failed(
                    retained = delivering,
                    message = "Не удалось завершить запись.",
                ),
            )
        }
    }

    /**
     * No intermediate state is published: success returns to Ready, while failure or cancellation
     * leaves Recording in place for another stop or cancel.
     */
    suspend fun cancel(capture: RealCaptureFeature): Boolean {
        val recording = mutableState.value as? WarmupLadderState.Recording ?: return false
        if (!capture.matches(recording.ready.scope)) return false
        val ticket = begin(recording.ready.scope) ?: return false
        return try {
            capture.cancelActive()
            settle(ticket, recording.ready)
        } catch (cancelled: CancellationException) {
            settle(ticket, recording)
            throw cancelled
        } catch (error: Exception) {
            settle(ticket, recording)
        }
    }

    /**
     * Success returns to Delivering to await acceptDelivered; an exception settles the same Failed
     * again so recovery can be retried.
     */
    suspend fun recoverStoppedFailure(capture: RealCaptureFeature): Boolean {
        val failed = mutableState.value as? WarmupLadderState.Failed ?: return false
        val delivering = failed.retained as? WarmupLadderState.Delivering ?: return false
        if (!capture.matches(delivering.ready.scope)) return false
        val ticket = begin(delivering.ready.scope) ?: return false
        return try {
            capture.recoverStoppedFailure()
            settle(ticket, delivering)
        } catch (cancelled: CancellationException) {
            settle(ticket, delivering)
            throw cancelled
        } catch (error: Exception) {
            settle(ticket, failed)
        }
    }

    /**
     * Not suspending and takes no ticket, so it only runs from an idle Ready. Every check must
     * pass before Attention is published.
     */
    fun recoverPending(snapshot: CaptureSnapshot): Boolean {
        val ready = mutableState.value as? WarmupLadderState.Ready ?: return false
        if (busy) return false
        val context = snapshot.context
        // The snapshot must be a real capture for this account, athlete, session and prescription,
        // with an ordinal in 100..102. It must have no expected revision or idempotency key, and
        // upload metadata that agrees with the context and carries no prescriptionId.
        if (context.owner.mode != CaptureMode.REAL ||
            context.owner.canonicalAccountId != ready.scope.accountId ||
            context.owner.canonicalAthleteId != ready.scope.athleteId ||
            context.purpose != CapturePurpose.WARMUP_SET ||
            context.contextId.toString() != ready.execution.trainingSessionId ||
            context.prescriptionId.toString() != ready.prescription.prescriptionId ||
            context.ordinal !in 100..102 ||
            (context.expectedRevision != null) ||
            context.advanceIdempotencyKey != null ||
            context.uploadMetadata.clientSetId != context.clientSetId ||
            context.uploadMetadata.athleteId != ready.scope.athleteId ||
            context.uploadMetadata.trainingSessionId != ready.execution.trainingSessionId ||
            context.uploadMetadata.prescriptionId != null ||
            context.uploadMetadata.setOrdinal != context.ordinal ||
            context.uploadMetadata.setType != RawSetType.WARMUP ||
            context.uploadMetadata.setOrigin != RawSetOrigin.EXTRA_SET
        ) return false
        val rung = ready.rungs.singleOrNull { it.ordinal == context.ordinal } ?: return false
        // Weight must parse and need no rounding at two places: "40.5" gives 40.50, but "40.125"
        // or non-numeric text throws, and runCatching turns that into false.
        val load = runCatching {
            BigDecimal(context.uploadMetadata.weight).setScale(2, RoundingMode.UNNECESSARY)
        }.getOrElse { return false }
        if (load <= BigDecimal.ZERO) return false
        mutableState.value = WarmupLadderState.Attention(ready, rung, snapshot)
        return true
    }

    /**
     * Refused once the snapshot reached TERMINAL_ATTENTION or the capture no longer matches the
     * ladder's scope.
     */
    suspend fun retry(capture: RealCaptureFeature): Boolean {
        val attention = mutableState.value as? WarmupLadderState.Attention ?: return false
        if (attention.snapshot.phase == CapturePhase.TERMINAL_ATTENTION ||
            !capture.matches(attention.ready.scope)
        ) return false
        val ticket = begin(attention.ready.scope) ?: return false
        return try {
            val outcome = capture.retry(attention.snapshot)
            // Only a WarmupRecorded outcome for the same ordinal returns to Ready. Any other
            // outcome becomes Delivering with the attempt rebuilt from the snapshot's IDs and
            // weight, so acceptDelivered can still match it.
            when {
                outcome is CaptureAdvanceOutcome.WarmupRecorded &&
                    outcome.ordinal == attention.rung.ordinal -> {
                    settle(ticket, attention.ready)
                }
                else -> settle(
                    ticket,
                    WarmupLadderState.Delivering(
                        ready = attention.ready,
                        rung = attention.rung,
                        attempt = WarmupCaptureAttempt(
                            clientCaptureId = attention.snapshot.context.clientCaptureId,
                            clientSetId = UUID.fromString(attention.snapshot.context.clientSetId),
                            ordinal = attention.rung.ordinal,
                            loadKg = BigDecimal(attention.snapshot.context.uploadMetadata.weight),
                        ),
                    ),
                )
            }
        } catch (cancelled: CancellationException) {
            // Cancellation and failures both keep Attention, so retry can be called again.
            settle(ticket, attention)
            throw cancelled
        } catch (error: Exception) {
            settle(ticket, attention)
        }
    }

    /**
     * Not suspending and takes no ticket; it only accepts a WarmupRecorded delivery whose context
     * matches the current scope and the delivering attempt field by field.
     */
    fun acceptDelivered(delivered: CaptureSessionState.Delivered): Boolean {
        val delivering = mutableState.value as? WarmupLadderState.Delivering ?: return false
        val outcome = delivered.outcome as? CaptureAdvanceOutcome.WarmupRecorded ?: return false
        val context = delivered.context
        // Weight is compared as text against attempt.loadKg.toPlainString(), so 40.00 matches
        // "40.00" but not "40".
        if (scope != delivering.ready.scope ||
            outcome.ordinal != delivering.attempt.ordinal ||
            context.ordinal != delivering.attempt.ordinal ||
            context.owner.mode != CaptureMode.REAL ||
            context.owner.canonicalAccountId != delivering.ready.scope.accountId ||
            context.owner.canonicalAthleteId != delivering.ready.scope.athleteId ||
            context.purpose != CapturePurpose.WARMUP_SET ||
            context.contextId.toString() != delivering.ready.execution.trainingSessionId ||
            context.prescriptionId.toString() != delivering.ready.prescription.prescriptionId ||
            context.expectedRevision != null ||
            context.advanceIdempotencyKey != null ||
            context.clientCaptureId != delivering.attempt.clientCaptureId ||
            context.clientSetId != delivering.attempt.clientSetId.toString() ||
            context.uploadMetadata.trainingSessionId != delivering.ready.execution.trainingSessionId ||
            context.uploadMetadata.clientSetId != delivering.attempt.clientSetId.toString() ||
            context.uploadMetadata.athleteId != delivering.ready.scope.athleteId ||
            context.uploadMetadata.prescriptionId != null ||
            context.uploadMetadata.weight != delivering.attempt.loadKg.toPlainString() ||
            context.uploadMetadata.setOrdinal != delivering.attempt.ordinal ||
            context.uploadMetadata.setOrigin != RawSetOrigin.EXTRA_SET ||
            context.uploadMetadata.setType != RawSetType.WARMUP
        ) return false
        // This clears busy directly and advances operation, so a settle still pending from stop
        // becomes stale and cannot overwrite Ready.
        operation += 1L
        busy = false
        mutableState.value = delivering.ready
        return true
    }

    /**
     * Null while busy or when the caller's scope is no longer the configured one. Otherwise it
     * captures scope, epoch and operation as they stand after the bump.
     */
    private fun begin(value: ProgramScope): Ticket? {
        if (busy || scope != value) return null
        busy = true
        operation += 1L
        return Ticket(value, epoch, operation)
    }

    private fun isCurrent(ticket: Ticket): Boolean =
        scope == ticket.scope && epoch == ticket.epoch && operation == ticket.operation

    /**
     * A stale ticket changes nothing and returns false; busy then stays as the superseding call
     * left it.
     */
    private fun settle(ticket: Ticket, next: WarmupLadderState): Boolean {
        if (!isCurrent(ticket)) return false
        busy = false
        mutableState.value = next
        return true
    }

    /**
     * isCurrent here is the capture feature's own flag, not the store's ticket check. Account,
     * athlete and session generation must all equal the ladder's scope.
     */
    private fun RealCaptureFeature.matches(value: ProgramScope): Boolean =
        isCurrent.value &&
            this.scope.accountId == value.accountId &&
            this.scope.athleteId == value.athleteId &&
            this.scope.sessionGeneration == value.generation

    /**
     * Identifies one begin call; settle compares all three fields against the store's current
     * values.
     */
    private data class Ticket(
        val scope: ProgramScope,
        val epoch: Long,
        val operation: Long,
    )
}
