/*
 * Connects rep-max attempts to the real capture feature. `begin` checks the scope, the readiness
 * and the attempt, then starts a bench-press capture keyed by the attempt id. `finish` stops the
 * active recording and suspends until that context is delivered or fails. `retry` resumes from a
 * stop or persistence failure, or from a pending rep-max record. `cancel` ends a recording, or
 * recovers a stop failure that it caused itself. Each entry point first re-checks that the capture
 * feature's current scope, the given Scope and the attempt still agree, and the `matches`
 * overloads pin owner, ids, purpose, ordinal 1 and weight.
 */
package com.renrerel.aigym.feature.progress.repmax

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
import com.renrerel.aigym.core.network.RawSetUploadMetadata
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore.Scope

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

internal class RealRepMaxCapturePort(
    private val capture: RealCaptureFeature,
) : RepMaxCapturePort {
    // Attempt whose active capture was cancelled through this port; only its stop failure may be recovered.
    private var locallyCancelledAttemptId: UUID? = null

    /**
     * Reports any mismatch, invalid input or rejected start as false instead of throwing, so
     * callers treat it as "not started".
     */
    override suspend fun begin(scope: Scope, attempt: RepMaxAttemptRead): Boolean {
        if (!matches(scope) || !validAttempt(attempt)) return false
        val readiness = capture.readiness.value ?: return false
        // Readiness must come from a real-mode owner with the same account, athlete and session
        // generation as the scope; otherwise the capture would start under another session's
        // authority.
        if (!readiness.hasRequiredStreams ||
            readiness.authority.owner.mode != CaptureMode.REAL ||
            readiness.authority.owner.canonicalAccountId != scope.accountId ||
            readiness.authority.owner.canonicalAthleteId != scope.athleteId ||
            readiness.authority.sessionGeneration != scope.generation
        ) {
            return false
        }
        // `validAttempt` already parsed this id. The same UUID becomes contextId, prescriptionId
        // and vbtRepMaxAttemptId, and the `matches` overloads later require all three to equal it.
        val uuid = UUID.fromString(attempt.id)
        val request =
            try {
                // `validAttempt` limits the load to at most two decimals, so `UNNECESSARY` never
                // has to round; 102.5 is sent as "102.50", which the context `matches` later
                // parses and compares numerically.
                CaptureStartRequest(
                    purpose = CapturePurpose.REP_MAX_ATTEMPT,
                    contextId = uuid,
                    prescriptionId = uuid,
                    ordinal = 1,
                    clientCaptureId = UUID.randomUUID(),
                    uploadMetadata = RawSetUploadMetadata(
                        exerciseType = RawExerciseType.BENCH_PRESS,
                        weight = attempt.loadKg
                            .setScale(2, RoundingMode.UNNECESSARY)
                            .toPlainString(),
                        kitId = readiness.authority.kitId.toString(),
                        clientSetId = UUID.randomUUID().toString(),
                        athleteId = scope.athleteId,
                        vbtRepMaxAttemptId = uuid.toString(),
                    ),
                )
            } catch (e: IllegalArgumentException) {
                return false
            } catch (e: IllegalStateException) {
                return false
            }
        return try {
            // Only these two exception types from `start` become false; anything else propagates
            // to the caller.
            capture.start(request)
            true
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: IllegalStateException) {
            false
        }
    }

    override suspend fun finish(
        scope: Scope,
        attempt: RepMaxAttemptRead,
    ): RepMaxAttemptRead {
        // Unlike `begin`, every mismatch here throws, because finishing is only valid for a
        // capture this port started.
        require(matches(scope) && validAttempt(attempt)) {
            "Rep-max capture scope or attempt changed"
        }
        // Only a `Recording` session can be finished; any other state is an error.
        val recording = capture.state.value as? CaptureSessionState.Recording
            ?: error("No active rep-max capture")
        require(matches(recording.frozen, scope, attempt)) {
            "Active capture belongs to another attempt"
        }
        val stopped = checkNotNull(capture.stop()) { "Rep-max capture did not stop" }
        // The clientSetId taken from the recording's frozen data ties the stopped context to this
        // exact capture, not just to any capture for the same attempt id.
        require(matches(stopped, scope, attempt, recording.frozen.clientSetId)) {
            "Stopped capture belongs to another attempt"
        }
        return awaitAttempt(stopped, attempt)
    }

    override suspend fun retry(
        scope: Scope,
        attempt: RepMaxAttemptRead,
    ): RepMaxAttemptRead {
        require(matches(scope) && validAttempt(attempt)) {
            "Rep-max capture scope or attempt changed"
        }
        val attemptId = UUID.fromString(attempt.id)
        // The in-memory failure states take priority; the pending rep-max lookup below is used
        // only when neither is present.
        when (val current = capture.state.value) {
            is CaptureSessionState.StopFailed -> {
                require(matches(current.frozen, scope, attempt)) {
                    "Stopped capture belongs to another attempt"
                }
                // `StopFailed` exposes frozen data without a clientSetId check of its own, so the
                // persisted context is matched against the frozen clientSetId.
                val persisted = checkNotNull(capture.retryPersistStopped()) { "Rep-max capture is not persisted" }
                require(matches(persisted, scope, attempt, current.frozen.clientSetId)) {
                    "Persisted capture belongs to another attempt"
                }
                return awaitAttempt(persisted, attempt)
            }
            is CaptureSessionState.PersistenceFailed -> {
                // `PersistenceFailed` carries a full context rather than frozen data, so the
                // context overload checks it, including its weight.
                require(matches(current.context, scope, attempt)) {
                    "Persisted capture belongs to another attempt"
                }
                val persisted = checkNotNull(capture.retryPersistStopped()) { "Rep-max capture is not persisted" }
                require(matches(persisted, scope, attempt, current.context.clientSetId)) {
                    "Persisted capture belongs to another attempt"
                }
                return awaitAttempt(persisted, attempt)
            }
            else -> Unit
        }
        // With no failed session in memory, the persisted record found by attempt id is the only
        // thing left to retry.
        val pending = capture.pendingRepMax(attemptId)
        checkNotNull(pending) { "Rep-max capture is not persisted" }
        require(matches(pending.context, scope, attempt)) {
            "Persisted capture belongs to another attempt"
        }
        // A terminal-attention record is not retried; the dedicated exception lets the caller tell
        // it apart from a plain failure.
        if (pending.phase == CapturePhase.TERMINAL_ATTENTION) {
            throw RepMaxTerminalDeliveryException(
                "Rep-max capture needs attention",
            )
        }
        return requireRepMaxOutcome(capture.retry(pending), attempt)
    }

    override suspend fun cancel(scope: Scope, attempt: RepMaxAttemptRead) {
        require(matches(scope) && validAttempt(attempt)) {
            "Rep-max capture scope or attempt changed"
        }
        // Any other state is a no-op, so `cancel` is harmless when nothing is active.
        when (val current = capture.state.value) {
            is CaptureSessionState.Recording -> {
                require(matches(current.frozen, scope, attempt)) {
                    "Active capture belongs to another attempt"
                }
                // This is set before `cancelActive` so that, if the cancellation leaves a
                // `StopFailed` state, a later `cancel` for the same attempt may recover it.
                locallyCancelledAttemptId = UUID.fromString(attempt.id)
                capture.cancelActive()
            }
            is CaptureSessionState.StopFailed -> {
                // A stop failure produced by `finish` (no local cancel recorded) is not discarded
                // here; it stays available to `retry`.
                require(
                    matches(current.frozen, scope, attempt) &&
                        locallyCancelledAttemptId == UUID.fromString(attempt.id),
                ) {
                    "Stopped capture belongs to another attempt"
                }
                capture.recoverStoppedFailure()
            }
            else -> Unit
        }
    }

    /**
     * Combines the capture state with `isCurrent` and suspends until the scope is revoked, or
     * until a `Delivered`/`DeliveryFailed` state carries a context equal to `expected`;
     * intermediate states are skipped.
     */
    private suspend fun awaitAttempt(
        expected: CaptureContext,
        attempt: RepMaxAttemptRead,
    ) = combine(capture.state, capture.isCurrent) { state, current ->
        state to current
    }.first { (state, current) ->
        !current || matches(state, expected)
    }.let { (state, current) ->
        if (!current) throw CancellationException("Rep-max capture scope was revoked")
        // Revocation has been handled above, so only the two terminal states with the expected
        // context reach this point.
        when (state) {
            is CaptureSessionState.Delivered ->
                requireRepMaxOutcome(state.outcome, attempt)
            is CaptureSessionState.DeliveryFailed -> {
                // Looks up the pending record to decide whether the failure is terminal; a
                // non-terminal failure throws a generic error, leaving `retry` as the way forward.
                val pending = capture.pendingRepMax(UUID.fromString(attempt.id))
                if (pending?.phase == CapturePhase.TERMINAL_ATTENTION) {
                    throw RepMaxTerminalDeliveryException(
                        "Rep-max capture needs attention",
                    )
                }
                error("Rep-max delivery failed")
            }
            else -> error("Unexpected capture state")
        }
    }

    /**
     * The outcome must be a `RepMax` with a value. Ids are compared ignoring case, and the load is
     * compared with `compareTo`, so 100 and 100.00 count as the same attempt.
     */
    private fun requireRepMaxOutcome(
        outcome: CaptureAdvanceOutcome,
        expected: RepMaxAttemptRead,
    ): RepMaxAttemptRead =
        checkNotNull((outcome as? CaptureAdvanceOutcome.RepMax)?.value) {
            "Capture outcome is not rep-max"
        }.also { actual ->
            require(
                validAttempt(actual) &&
                    actual.id.equals(expected.id, ignoreCase = true) &&
                    actual.uploadBinding.vbtRepMaxAttemptId.equals(
                        expected.uploadBinding.vbtRepMaxAttemptId,
                        ignoreCase = true,
                    ) &&
                    actual.loadKg.compareTo(expected.loadKg) == 0,
            ) {
                "Rep-max delivery returned another attempt"
            }
        }

    /**
     * Only the two delivery states can match; every other state returns false, which keeps
     * `awaitAttempt` waiting.
     */
    private fun matches(
        state: CaptureSessionState,
        context: CaptureContext,
    ): Boolean = when (state) {
        is CaptureSessionState.Delivered -> state.context == context
        is CaptureSessionState.DeliveryFailed -> state.context == context
        else -> false
    }

    /**
     * Checks frozen data, which has no weight or clientSetId, so these are compared only once a
     * context exists.
     */
    private fun matches(
        frozen: CaptureSessionFrozen,
        scope: Scope,
        attempt: RepMaxAttemptRead,
    ): Boolean = frozen.owner.mode == CaptureMode.REAL &&
        frozen.owner.canonicalAccountId == scope.accountId &&
        frozen.owner.canonicalAthleteId == scope.athleteId &&
        frozen.sessionGeneration == scope.generation &&
        frozen.purpose == CapturePurpose.REP_MAX_ATTEMPT &&
        frozen.contextId == UUID.fromString(attempt.id) &&
        frozen.prescriptionId == UUID.fromString(attempt.id) &&
        frozen.ordinal == 1

    /**
     * Passing a null clientSetId skips that comparison; callers pass one only when a specific
     * capture must be pinned.
     */
    private fun matches(
        context: CaptureContext,
        scope: Scope,
        attempt: RepMaxAttemptRead,
        clientSetId: String? = null,
    ): Boolean {
        if (context.owner.mode != CaptureMode.REAL ||
            context.owner.canonicalAccountId != scope.accountId ||
            context.owner.canonicalAthleteId != scope.athleteId ||
            context.purpose != CapturePurpose.REP_MAX_ATTEMPT ||
            context.contextId != UUID.fromString(attempt.id) ||
            context.prescriptionId != UUID.fromString(attempt.id) ||
            context.ordinal != 1 ||
            context.uploadMetadata.vbtRepMaxAttemptId != UUID.fromString(attempt.id).toString()
        ) {
            return false
        }
        // A weight string that does not parse yields null, and the comparison below is then false.
        val uploadWeight = runCatching {
            BigDecimal(context.uploadMetadata.weight)
        }.getOrNull()
        return uploadWeight?.compareTo(attempt.loadKg) == 0 &&
            (clientSetId == null || context.clientSetId == clientSetId)
    }

    /**
     * Demo scopes never match, and the capture feature must still be current for the same account,
     * athlete and generation.
     */
    private fun matches(scope: Scope): Boolean = !scope.isDemo &&
        capture.isCurrent.value &&
        capture.scope.accountId == scope.accountId &&
        capture.scope.athleteId == scope.athleteId &&
        capture.scope.sessionGeneration == scope.generation

    /**
     * Any exception, including from `requireValid` or `UUID.fromString`, makes the attempt
     * invalid.
     */
    private fun validAttempt(attempt: RepMaxAttemptRead): Boolean = runCatching {
        attempt.requireValid()
        UUID.fromString(attempt.id)
        // The load must lie in (0, 1000].
        require(attempt.loadKg > BigDecimal.ZERO && attempt.loadKg <= BigDecimal("1000"))
        // Trailing zeros are stripped before the scale is checked, so 100.500 passes with scale 1,
        // while 100.005 fails with scale 3.
        require(attempt.loadKg.stripTrailingZeros().scale() <= 2)
        require(
            attempt.uploadBinding.weightKg > BigDecimal.ZERO &&
                attempt.uploadBinding.weightKg <= BigDecimal("1000"),
        )
        require(attempt.uploadBinding.weightKg.stripTrailingZeros().scale() <= 2)
        // The load and the upload binding weight must be numerically equal, since the upload
        // metadata is built from the load alone.
        require(
            attempt.loadKg.compareTo(attempt.uploadBinding.weightKg) == 0,
        )
    }.isSuccess
}
