/*
 * Serves the program API for a demo athlete from memory instead of the network. Every call first
 * checks the athlete id, generation and demo flag against the scope, then works on the per-session
 * completion record held by the lease. Injected fixtures supply execution, weight recommendation,
 * finish and advance reads. When the optional finish or recommendation fixture is missing, a
 * built-in default is used, while advance fails without its fixture. Finish, reopen, advance and
 * load override return the stored result when the same request is repeated, and reject a different
 * one with a 409 client rejection.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.goal.DemoGoalState
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead
import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead

import java.math.BigDecimal

class DemoProgramBoundary(
    private val scope: ProgramScope,
    private val lease: DemoGoalState.Lease,
    private val dashboard: () -> SoloVbtDashboardRead,
    private val executionFixture: (String) -> SoloVbtSessionExecutionRead,
    private val weightRecommendationFixture: ((String) -> SoloWeightRecommendationRead)? = null,
    private val visualFinishFixture: ((String) -> SoloVbtSessionFinishRead)? = null,
    private val advanceFixture: ((ProgramAdvanceCreate) -> SoloVbtProgramAdvanceRead)? = null,
) : ProgramBoundary {
    /**
     * The dashboard supplier goes to the lease, which yields the active program or null when there
     * is none.
     */
    override suspend fun activeProgram(athleteId: String, generation: Long): SoloVbtProgramRead? {
        requireScope(athleteId, generation)
        return lease.activeProgram(dashboard)
    }
    override suspend fun control(
        athleteId: String,
        generation: Long,
        targetState: String,
        request: ProgramControlCreate,
    ): ProgramControlRead {
        requireScope(athleteId, generation)
        // The lease's control result is repacked as a ProgramControlRead, then checked by
        // validateControl against the requested target state before it is returned.
        return lease.control(request.expectedRevision, request.idempotencyKey, targetState, dashboard)
            .let { ProgramControlRead(it.contractVersion, it.assignmentId, it.state, it.revision) }
            .also { validateControl(it, targetState) }
    }
    override suspend fun session(athleteId: String, generation: Long, sessionId: String): SoloVbtSessionExecutionRead {
        requireScope(athleteId, generation)
        // The current in-memory execution is returned as-is, checked against this session id.
        return completion(sessionId) { it.execution.requireValid(sessionId) }
    }
    override suspend fun startSession(athleteId: String, generation: Long, sessionId: String): SoloVbtSessionExecutionRead {
        requireScope(athleteId, generation)
        val program = requireNotNull(lease.activeProgram(dashboard))
        // Starting is allowed only while the active program is ACTIVE and its current session is
        // this one; otherwise require throws IllegalArgumentException. Nothing is mutated, so the
        // result matches what session returns.
        require(program.state == "ACTIVE" && program.session.id == sessionId)
        return completion(sessionId) { it.execution.requireValid(sessionId) }
    }
    override suspend fun finishSession(athleteId: String, generation: Long, sessionId: String, request: ProgramSessionMutationCreate): SoloVbtSessionFinishRead {
        requireScope(athleteId, generation)
        return completion(sessionId) { completion ->
            // A repeated identical request replays the stored result; any other request conflicts.
            completion.finish?.let { previous ->
                if (previous.first != request) throw ApiException(ApiError.ClientRejection(409, null))
                return@completion previous.second
            }
            val current = completion.execution
            // The request must carry the execution's current revision. For example, with the
            // execution at revision 3, expectedRevision 3 yields a finish at revision 4, while
            // expectedRevision 2 is rejected.
            if (current.state != "ACTIVE" || request.expectedRevision != current.revision) throw ApiException(ApiError.ClientRejection(409, null))
            // A fixture finish has its session ids and revision overwritten, so one fixture can
            // serve any session and still follow the revision sequence.
            val finish = visualFinishFixture?.invoke(sessionId)
                ?.let { finish ->
                    finish.copy(trainingSessionId = sessionId, revision = current.revision + 1, summary = finish.summary.copy(trainingSessionId = sessionId)).requireValid(sessionId)
                }
                ?: emptyFinish(sessionId, current)
            completion.execution = current.copy(state = "FINISHED", revision = finish.revision)
            // Clearing the stored reopen means a later reopen is checked against this new finish
            // rather than replaying the previous cycle's result.
            completion.reopen = null
            completion.finish = request to finish
            finish
        }
    }
    override suspend fun reopenSession(athleteId: String, generation: Long, sessionId: String, request: ProgramSessionMutationCreate): SoloVbtSessionReopenRead {
        requireScope(athleteId, generation)
        return completion(sessionId) { completion ->
            completion.reopen?.let { previous ->
                if (previous.first != request) throw ApiException(ApiError.ClientRejection(409, null))
                return@completion previous.second
            }
            // Reopen needs a stored finish; without one it is rejected with 409.
            val finish = completion.finish?.second
                ?: throw ApiException(ApiError.ClientRejection(409, null))
            // With the finish at revision 4, the request must say 4 and the reopen gets revision
            // 5.
            if (request.expectedRevision != finish.revision) throw ApiException(ApiError.ClientRejection(409, null))
            val reopen = SoloVbtSessionReopenRead("solo-vbt-execution-v1", sessionId, "REOPENED", finish.revision + 1).requireValid(sessionId)
            // State is rebuilt from originalExecution rather than the finished execution, so any
            // load overrides made earlier carry over. Clearing the finish makes summary fail and
            // lets a new finish run instead of replaying.
            completion.execution = completion.originalExecution.copy(state = "ACTIVE", revision = reopen.revision)
            completion.finish = null
            completion.reopen = request to reopen
            lease.restoreProgram(sessionId)
            reopen
        }
    }
    override suspend fun summary(athleteId: String, generation: Long, sessionId: String): SoloVbtSessionSummaryRead {
        requireScope(athleteId, generation)
        // A summary exists only after a finish; before that, requireNotNull throws
        // IllegalArgumentException.
        return completion(sessionId) { requireNotNull(it.finish).second.summary }
    }
    override suspend fun advanceProgram(athleteId: String, generation: Long, request: ProgramAdvanceCreate): SoloVbtProgramAdvanceRead {
        requireScope(athleteId, generation)
        return completion(request.currentSessionId) { completion ->
            completion.advance?.let { previous ->
                if (previous.first != request) throw ApiException(ApiError.ClientRejection(409, null))
                return@completion previous.second
            }
            // Advancing needs a finished session.
            requireNotNull(completion.finish)
            val fixture = requireNotNull(advanceFixture) { "Demo advance needs an explicit current-iOS fixture" }
            // The fixture's read is validated against the request and handed to the lease, and
            // what the lease returns is the result.
            lease.advanceProgram(fixture(request).requireValid(request, true), request)
        }
    }
    override suspend fun weightRecommendation(
        athleteId: String,
        generation: Long,
        sessionId: String,
    ): SoloWeightRecommendationRead {
        requireScope(athleteId, generation)
        // The recommendation is rebuilt on every call from the fixture or the current execution,
        // with its session id forced to this session.
        return completion(sessionId) { completion ->
            (weightRecommendationFixture?.invoke(sessionId)
                ?: demoWeightRecommendation(sessionId, completion.execution))
                .copy(trainingSessionId = sessionId)
                .requireValid(sessionId)
        }
    }
    override suspend fun overrideLoad(
        athleteId: String,
        generation: Long,
        sessionId: String,
        prescriptionId: String,
        request: SoloVbtPrescriptionLoadOverrideCreate,
    ): SoloVbtSessionExecutionRead {
        requireScope(athleteId, generation)
        return completion(sessionId) { completion ->
            completion.loadOverrides[request.idempotencyKey]?.let { previous ->
                if (previous.prescriptionId != prescriptionId || previous.request != request) {
                    throw ApiException(ApiError.ClientRejection(409, null))
                }
                return@completion previous.response
            }
            val current = completion.execution
            // The load can only change while the session is active and before the prescription is assessed.
            if (current.state != "ACTIVE" || current.revision != request.expectedRevision ||
                current.assessments.any { it.prescriptionId == prescriptionId }
            ) throw ApiException(ApiError.ClientRejection(409, null))
            val index = current.workPrescriptions.indexOfFirst { it.prescriptionId == prescriptionId }
            // An unknown prescription id is rejected like any other conflict.
            if (index < 0) throw ApiException(ApiError.ClientRejection(409, null))
            // Only the matched prescription's assignedLoadKg changes, and the revision rises by
            // one, for example from 5 to 6.
            val updated = current.copy(
                revision = current.revision + 1,
                workPrescriptions = current.workPrescriptions.toMutableList().also {
                    it[index] = it[index].copy(assignedLoadKg = request.actualLoadKg)
                },
            ).requireValid(sessionId)
            completion.execution = updated
            // The same override and revision are written to originalExecution, so a later reopen
            // restores the overridden load instead of the fixture's.
            completion.originalExecution = completion.originalExecution.copy(
                revision = updated.revision,
                workPrescriptions = completion.originalExecution.workPrescriptions.map {
                    if (it.prescriptionId == prescriptionId) it.copy(assignedLoadKg = request.actualLoadKg) else it
                },
            ).requireValid(sessionId)
            // The updated execution is stored as the replay response for this key.
            completion.loadOverrides[request.idempotencyKey] = DemoGoalState.LoadOverrideReplay(prescriptionId, request, updated)
            updated
        }
    }

    private fun requireScope(athleteId: String, generation: Long) {
        // A wrong athlete, a stale generation or a non-demo scope throws IllegalArgumentException.
        require(athleteId == scope.athleteId && generation == scope.generation && scope.isDemo)
    }

    /**
     * Builds the default user-ended finish at revision current + 1. Its PARTIAL summary takes
     * ordinal, total and goal from the active program, with no entries and zero counts and load.
     * It needs an active program.
     */
    private fun emptyFinish(sessionId: String, current: SoloVbtSessionExecutionRead): SoloVbtSessionFinishRead {
        val program = requireNotNull(lease.activeProgram(dashboard))
        return SoloVbtSessionFinishRead(
            "solo-vbt-execution-v1",
            sessionId,
            "FINISHED",
            current.revision + 1,
            "USER",
            SoloVbtSessionSummaryRead(
                sessionId,
                "PARTIAL",
                program.session.ordinal,
                program.session.total,
                program.goal,
                emptyList(),
                0,
                0,
                BigDecimal.ZERO,
            ).requireValid(sessionId),
        ).requireValid(sessionId)
    }

    private fun <T> completion(
        sessionId: String,
        block: (DemoGoalState.ProgramCompletion) -> T,
    ): T {
        lease.activeProgram(dashboard)
        return lease.withCompletion(
            sessionId,
            { demoExecution(sessionId) },
            block,
        )
    }

    private fun demoExecution(sessionId: String): SoloVbtSessionExecutionRead {
        val read = executionFixture(sessionId)
        // A fixture already carrying this id is used directly. Otherwise the id is rewritten on
        // the read and on each of its assessments.
        if (read.trainingSessionId == sessionId) return read.requireValid(sessionId)
        return read.copy(
            trainingSessionId = sessionId,
            assessments = read.assessments.map { assessment ->
                assessment.copy(trainingSessionId = sessionId)
            },
        ).requireValid(sessionId)
    }

    private fun demoWeightRecommendation(
        sessionId: String,
        execution: SoloVbtSessionExecutionRead,
    ): SoloWeightRecommendationRead {
        // The default is based on the first work prescription; with none, the call fails with
        // NotFound.
        val prescription = execution.workPrescriptions.firstOrNull()
            ?: throw ApiException(ApiError.NotFound(null))
        return SoloWeightRecommendationRead(
            "solo-weight-recommendation-v1",
            sessionId,
            "READY",
            null,
            null,
            null,
            listOf(
                SoloWeightOptionRead(
                    prescription.assignedLoadKg,
                    BigDecimal.ZERO,
                    emptyList(),
                    "PLANNED",
                    "По плану",
                    true,
                ),
            ),
        )
    }

}
