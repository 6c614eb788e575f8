/*
 * Wraps a RepMaxStore bound to one real, non-demo sensors scope, and lets each public operation
 * run only while the underlying capture is still current for that same scope. Open and recover
 * look for a pending or finalized RepMax capture, read the matching attempt through the boundary,
 * and compare the two. The store then gets the attempt plus a flag marking terminal or incoherent
 * cases. Closing invalidates the store for this session generation.
 */
package com.renrerel.aigym.feature.progress.repmax

import com.renrerel.aigym.core.capture.CapturePhase
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.CaptureSnapshot
import com.renrerel.aigym.core.capture.PhysicalCaptureReadiness
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.telemetry.LiveCaptureFeedbackSnapshot
import kotlinx.coroutines.flow.StateFlow
import java.math.BigDecimal
import java.util.UUID

/**
 * The constructor is private, so instances come only from create, which first checks that the
 * capture is current and matches the scope.
 */
class RealRepMaxFeature private constructor(
    val scope: SensorsScope,
    val store: RepMaxStore,
    private val capture: RealCaptureFeature,
    private val boundary: RepMaxBoundary,
) : AutoCloseable {
    val isCurrent: StateFlow<Boolean> = capture.isCurrent

    val readiness: StateFlow<PhysicalCaptureReadiness?> = capture.readiness

    val sensorConnectionState: StateFlow<SensorsControllerState> = capture.sensorConnectionState

    val state: StateFlow<CaptureSessionState> = capture.state

    val liveFeedback: StateFlow<LiveCaptureFeedbackSnapshot> = capture.liveFeedback

    /**
     * Drops store data tied to this scope's session generation; close does the same thing.
     */
    fun invalidate() {
        store.invalidateForSessionGeneration(scope.sessionGeneration)
    }

    override fun close() {
        invalidate()
    }

    /**
     * When the store is not idle, this delegates straight to store.open with no recovery. When it
     * is idle, a found capture is recovered; with none found, a requested attemptId yields
     * InvalidState, otherwise it opens fresh.
     */
    suspend fun open(attemptId: UUID? = null): RepMaxStore.Result {
        requireCurrent()
        if (store.state.value !is RepMaxStore.State.IdleRules) return store.open(storeScope())
        val snapshot = recoverableSnapshot(attemptId)
        if (snapshot == null) {
            return if (attemptId == null) store.open(storeScope()) else RepMaxStore.Result.InvalidState
        }
        val contextId = snapshot.context.contextId
        return applyRecovery(contextId, snapshot)
    }

    suspend fun recover(attemptId: UUID? = null): RepMaxStore.Result {
        requireCurrent()
        val snapshot = recoverableSnapshot(attemptId) ?: return RepMaxStore.Result.InvalidState
        val contextId = snapshot.context.contextId
        return applyRecovery(contextId, snapshot) ?: RepMaxStore.Result.InvalidState
    }

    suspend fun start(loadKg: BigDecimal): RepMaxStore.Result {
        requireCurrent()
        return store.start(loadKg, storeScope())
    }

    fun resetAfterTerminal(): RepMaxStore.Result {
        requireCurrent()
        return store.resetAfterTerminal(storeScope())
    }

    /**
     * Unlike open, this never tries recovery and refuses outright when the store is not idle.
     */
    fun openFresh(): RepMaxStore.Result {
        requireCurrent()
        if (store.state.value !is RepMaxStore.State.IdleRules) return RepMaxStore.Result.InvalidState
        return store.open(storeScope())
    }

    private suspend fun applyRecovery(contextId: UUID, snapshot: CaptureSnapshot?): RepMaxStore.Result {
        val read = boundary.review(scope.athleteId, contextId.toString(), scope.sessionGeneration)
        // The boundary call suspends, so currency is checked again afterwards; if the scope moved
        // on meanwhile, nothing is applied.
        if (!capture.isCurrent.value) return RepMaxStore.Result.ScopeChanged
        // The server-side attempt must match the local capture context; any failure while comparing counts as a mismatch.
        val coherent = if (snapshot == null) {
            true
        } else {
            try {
                // BigDecimal compareTo ignores scale, so 100.0 and 100 compare equal where equals
                // would not; a BigDecimal constructor failure on the weight lands in the catch and
                // counts as incoherent.
                read.id.equals(snapshot.context.contextId.toString(), ignoreCase = true) &&
                    read.uploadBinding.vbtRepMaxAttemptId.equals(snapshot.context.contextId.toString(), ignoreCase = true) &&
                    read.loadKg.compareTo(BigDecimal(snapshot.context.uploadMetadata.weight)) == 0 &&
                    read.uploadBinding.weightKg.compareTo(BigDecimal(snapshot.context.uploadMetadata.weight)) == 0 &&
                    (snapshot.acceptedSetId == null || read.sourceSetId.equals(snapshot.acceptedSetId.toString(), ignoreCase = true))
            } catch (_: Throwable) {
                false
            }
        }
        // Marked terminal-incoherent when the capture sits in TERMINAL_ATTENTION, when it is
        // FINALIZED but the attempt is still STARTED, when fields mismatch, or when no snapshot
        // exists and the attempt is STARTED.
        val terminalIncoherent = snapshot?.phase == CapturePhase.TERMINAL_ATTENTION ||
            (snapshot?.phase == CapturePhase.FINALIZED && read.status == RepMaxAttemptStatus.STARTED) ||
            !coherent ||
            (snapshot == null && read.status == RepMaxAttemptStatus.STARTED)
        return store.applyRecoveredCapture(read, terminalIncoherent, storeScope())
    }

    // Prefers a pending RepMax capture and falls back to a finalized one.
    private suspend fun recoverableSnapshot(attemptId: UUID?): CaptureSnapshot? =
        capture.pendingRepMax(attemptId) ?: capture.finalizedRepMax(attemptId)

    /**
     * The last argument is isDemo, which stays false so that the store's factories accept the
     * scope.
     */
    private fun storeScope(): RepMaxStore.Scope =
        RepMaxStore.Scope(scope.accountId, scope.athleteId, scope.sessionGeneration, false)

    private fun requireCurrent() {
        // Fails with IllegalStateException once the capture is stale or now belongs to another
        // scope.
        check(capture.isCurrent.value && capture.scope == scope) { "Real RepMax scope is no longer current" }
    }

    companion object {
        fun create(
            scope: SensorsScope,
            capture: RealCaptureFeature,
            boundary: RepMaxBoundary,
        ): RealRepMaxFeature? {
            // A stale or mismatched capture yields null rather than an exception.
            if (!capture.isCurrent.value || capture.scope != scope) return null
            // Both factories hand out resources only for this exact real scope; any other
            // requested scope fails its check, and a demo boundary is never created.
            val store = RepMaxStore(
                realBoundaryForScope = { requested ->
                    check(!requested.isDemo && requested.accountId == scope.accountId && requested.athleteId == scope.athleteId && requested.generation == scope.sessionGeneration)
                    boundary
                },
                demoBoundaryFactory = { error("Real RepMax feature cannot create a demo boundary") },
                captureForScope = { requested ->
                    check(!requested.isDemo && requested.accountId == scope.accountId && requested.athleteId == scope.athleteId && requested.generation == scope.sessionGeneration)
                    RealRepMaxCapturePort(capture)
                },
            )
            // The store is configured with the same scope that storeScope later builds, so that
            // later calls match it.
            store.configure(
                RepMaxStore.Scope(
                    scope.accountId,
                    scope.athleteId,
                    scope.sessionGeneration,
                    isDemo = false,
                ),
            )
            return RealRepMaxFeature(scope, store, capture, boundary)
        }
    }
}
