/*
 * Serves DirectCalibrationBoundary in memory for demo mode, answering from fixtures looked up by
 * string key. It holds one active run and a map of idempotency receipts. The scenario picks the
 * starting run and makes preview or start fail with a transport error. start creates the run, then
 * complete and discardLastSet each advance it one revision, guarded by run id and expected
 * revision.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.program.ProgramScope
import java.math.BigDecimal

class DemoDirectCalibrationBoundary(
    private val scope: ProgramScope,
    private val fixtures: (String) -> DirectCalibrationRead,
    private val scenario: DemoDirectCalibrationScenario = DemoDirectCalibrationScenario.SETUP,
) : DirectCalibrationBoundary {
    /**
     * READY loads fixture key "ready" from its lowercased enum name, and RESUMED and REJECTED load
     * the same way. Setup and error scenarios begin with no run, which start requires.
     */
    private var active = when (scenario) {
        DemoDirectCalibrationScenario.RESUMED,
        DemoDirectCalibrationScenario.REJECTED,
        DemoDirectCalibrationScenario.READY -> fixtures(
            scenario.name.lowercase(),
        ).requirePersisted()
        DemoDirectCalibrationScenario.COMPLETED -> fixtures("completed").requirePersisted()
        DemoDirectCalibrationScenario.SETUP,
        DemoDirectCalibrationScenario.PREVIEW_ERROR,
        DemoDirectCalibrationScenario.START_ERROR -> null
    }
    /**
     * Results by idempotency key, shared by start, complete and discardLastSet; nothing removes
     * entries, so a replayed key keeps returning its first result.
     */
    private val receipts = mutableMapOf<String, DirectCalibrationRead>()

    /**
     * Called first by every method; a non-demo scope or a mismatched athlete or generation fails
     * with IllegalArgumentException from require.
     */
    private fun checkScope(athleteId: String, generation: Long) {
        require(scope.isDemo && scope.athleteId == athleteId && scope.generation == generation)
    }

    override suspend fun preview(athleteId: String, generation: Long, request: DirectCalibrationPreviewCreate): DirectCalibrationRead {
        checkScope(athleteId, generation)
        // The message lambda throws, so the failure surfaces as an ApiException rather than
        // IllegalStateException.
        check(scenario != DemoDirectCalibrationScenario.PREVIEW_ERROR) { throw ApiException(ApiError.Transport(IllegalStateException())) }
        // compareTo ignores scale, so loads of 20.50 and 5.50 still select the edited fixture.
        val edited = request.startingLoadKg.compareTo(BigDecimal("20.5")) == 0 && request.loadIncrementKg.compareTo(BigDecimal("5.5")) == 0
        return fixtures(if (edited) "edited-preview" else "preview").requirePreview()
    }

    override suspend fun start(athleteId: String, generation: Long, request: DirectCalibrationStartCreate): DirectCalibrationRead {
        checkScope(athleteId, generation)
        check(scenario != DemoDirectCalibrationScenario.START_ERROR) { throw ApiException(ApiError.Transport(IllegalStateException())) }
        // A repeated key with matching loads returns the stored run; differing loads give 409.
        val receipt = receipts[request.idempotencyKey]
        if (receipt != null) {
            check(
                receipt.startingLoadKg.compareTo(request.startingLoadKg) == 0 &&
                    receipt.loadIncrementKg.compareTo(request.loadIncrementKg) == 0,
            ) { throw ApiException(ApiError.ClientRejection(409, null)) }
            return receipt
        }
        // Only one run may exist, so a new key while a run is active gives 409.
        check(active == null) { throw ApiException(ApiError.ClientRejection(409, null)) }
        val edited = request.startingLoadKg.compareTo(BigDecimal("20.5")) == 0 && request.loadIncrementKg.compareTo(BigDecimal("5.5")) == 0
        val created = fixtures(if (edited) "edited-start" else "start").requirePersisted()
        active = created
        receipts[request.idempotencyKey] = created
        return created
    }

    override suspend fun active(athleteId: String, generation: Long): DirectCalibrationRead? {
        checkScope(athleteId, generation)
        return active
    }

    override suspend fun complete(athleteId: String, generation: Long, runId: String, request: DirectCalibrationRevisionCreate): DirectCalibrationRead {
        checkScope(athleteId, generation)
        // A replay returns before the revision check, so retrying after success yields the same
        // result, not 409.
        receipts[request.idempotencyKey]?.let { return it }
        val current = active ?: throw ApiException(ApiError.NotFound(null))
        // With active revision 3, only expectedRevision 3 passes, and the result carries revision
        // 4.
        check(current.id == runId && current.revision == request.expectedRevision) {
            throw ApiException(ApiError.ClientRejection(409, null))
        }
        val result = fixtures("completed").copy(
            id = runId,
            revision = current.revision + 1,
        ).requirePersisted()
        active = result
        receipts[request.idempotencyKey] = result
        return result
    }

    override suspend fun discardLastSet(athleteId: String, generation: Long, runId: String, request: DirectCalibrationRevisionCreate): DirectCalibrationRead {
        checkScope(athleteId, generation)
        receipts[request.idempotencyKey]?.let { return it }
        val current = active ?: throw ApiException(ApiError.NotFound(null))
        check(current.id == runId && current.revision == request.expectedRevision) {
            throw ApiException(ApiError.ClientRejection(409, null))
        }
        // Targets the last step holding a set, resetting it to PENDING with set, MCV and rejection
        // cleared; with no such step the next line gives 409.
        val last = current.steps.indexOfLast { it.setId != null }
        check(last >= 0) { throw ApiException(ApiError.ClientRejection(409, null)) }
        val nextRevision = current.revision + 1
        val result = current.copy(
            revision = nextRevision,
            steps = current.steps.mapIndexed { index, step -> if (index == last) step.copy(state = "PENDING", setId = null, eligibleMcvMps = null, rejectionCode = null) else step },
        ).requirePersisted()
        active = result
        receipts[request.idempotencyKey] = result
        return result
    }
}
