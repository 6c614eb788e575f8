package com.renrerel.aigym.feature.program

import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import com.renrerel.aigym.feature.programcreation.ProgramStartCreate

/**
 * Calls without a body must be implemented. The rest fall back to error(), which throws
 * IllegalStateException rather than ApiException, so an ApiException handler won't catch an
 * unsupported call.
 */
interface ProgramBoundary {
    suspend fun activeProgram(athleteId: String, generation: Long): SoloVbtProgramRead

    /**
     * Boundaries that lack program creation still compile but fail when this is called.
     */
    suspend fun startProgram(
        athleteId: String,
        generation: Long,
        request: ProgramStartCreate,
    ): SoloVbtProgramRead =
        error("Program creation is unavailable")

    @Throws(ApiException::class)
    suspend fun startSession(
        athleteId: String,
        generation: Long,
        sessionId: String,
    ): SoloVbtSessionExecutionRead

    @Throws(ApiException::class)
    suspend fun session(
        athleteId: String,
        generation: Long,
        sessionId: String,
    ): SoloVbtSessionExecutionRead

    @Throws(ApiException::class)
    suspend fun overrideLoad(
        athleteId: String,
        generation: Long,
        sessionId: String,
        prescriptionId: String,
        request: SoloVbtPrescriptionLoadOverrideCreate,
    ): SoloVbtSessionExecutionRead =
        error("Program load override is unavailable")

    @Throws(ApiException::class)
    suspend fun advanceProgram(
        athleteId: String,
        generation: Long,
        request: ProgramAdvanceCreate,
    ): SoloVbtProgramAdvanceRead =
        error("Program completion is unavailable")

    @Throws(ApiException::class)
    suspend fun weightRecommendation(
        athleteId: String,
        generation: Long,
        sessionId: String,
    ): SoloWeightRecommendationRead =
        error("Program weight recommendation is unavailable")

    @Throws(ApiException::class)
    suspend fun finishSession(
        athleteId: String,
        generation: Long,
        sessionId: String,
        request: ProgramSessionMutationCreate,
    ): SoloVbtSessionFinishRead =
        error("Program completion is unavailable")

    @Throws(ApiException::class)
    suspend fun summary(
        athleteId: String,
        generation: Long,
        sessionId: String,
    ): SoloVbtSessionSummaryRead =
        error("Program completion is unavailable")

    @Throws(ApiException::class)
    suspend fun reopenSession(
        athleteId: String,
        generation: Long,
        sessionId: String,
        request: ProgramSessionMutationCreate,
    ): SoloVbtSessionReopenRead =
        error("Program completion is unavailable")

    /**
     * The returned state must equal targetState, or validateControl rejects the response.
     */
    @Throws(ApiException::class)
    suspend fun control(
        athleteId: String,
        generation: Long,
        targetState: String,
        request: ProgramControlCreate,
    ): ProgramControlRead
}
