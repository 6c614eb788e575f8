/*
 * Declares the program backend boundary and the checks applied to its responses. Every call is
 * scoped by an athlete id and a generation number. Methods with an error(...) body throw
 * IllegalStateException unless an implementation overrides them. validateProgram and
 * validateControl check responses against the calibrated v2 contract with require, and validated
 * converts the IllegalArgumentException they throw into ApiError.InvalidResponse, so callers see a
 * single API failure type.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import com.renrerel.aigym.feature.programcreation.ProgramStartCreate

interface ProgramBoundary {
    suspend fun activeProgram(athleteId: String, generation: Long): SoloVbtProgramRead?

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
     * This method has no default body, so every implementation must supply it; validateControl
     * checks the returned state against this same targetState.
     */
    @Throws(ApiException::class)
    suspend fun control(
        athleteId: String,
        generation: Long,
        targetState: String,
        request: ProgramControlCreate,
    ): ProgramControlRead
}

/**
 * Stops at the first failed check with IllegalArgumentException; run it inside validated to report
 * it as InvalidResponse.
 */
fun validateControl(value: ProgramControlRead, targetState: String) {
    require(value.contractVersion == "solo-vbt-program-v2-calibrated-prerequisite")
    require(canonicalUuid(value.assignmentId))
    // The reported state must equal the requested one exactly, so target "PAUSED" with a response
    // state of "ACTIVE" fails.
    require(value.state == targetState)
    require(value.revision >= 1)
}

/**
 * allowDemoLegacyPolicy defaults to false, so only the v2 policy passes unless the caller opts in.
 */
fun validateProgram(value: SoloVbtProgramRead, allowDemoLegacyPolicy: Boolean = false) {
    require(value.contractVersion == "solo-vbt-program-v2-calibrated-prerequisite")
    // With the flag false, "vbt-bench/v1" fails; with it true, both that policy and the v2 one
    // pass.
    require(
        value.policyVersion == "solo-vbt-bench/v2-calibrated-prerequisite" ||
            (allowDemoLegacyPolicy && value.policyVersion == "vbt-bench/v1"),
    )
    require(canonicalUuid(value.assignmentId))
    require(canonicalUuid(value.programId))
    require(value.programCode.isNotBlank())
    require(value.goal in setOf("STRENGTH", "HYPERTROPHY", "STRENGTH_ENDURANCE"))
    require(value.state in setOf("ACTIVE", "PAUSED"))
    require(value.revision >= 1)
    require(canonicalUuid(value.session.id))
    // The ordinal is 1-based within a fixed total of 16: ordinal 16 passes, while 0 or 17 fail.
    require(value.session.ordinal in 1..16)
    require(value.session.total == 16)
    // Together with the next check, this fixes the prescription at three work sets with 240
    // seconds of rest.
    require(value.session.workSetCount == 3)
    require(value.session.restSeconds == 240)
    // A dayOffset of 0 passes; only negative values fail.
    require(value.session.dayOffset >= 0)
}

// Turns a failed response validation into an invalid-response API error.
internal suspend fun <T> validated(block: suspend () -> T): T =
    try {
        // Requires inside block are caught here. ApiException, and the IllegalStateException
        // thrown by error(...), are not IllegalArgumentException, so they pass through unchanged.
        block()
    } catch (_: IllegalArgumentException) {
        // The caught exception is discarded, and InvalidResponse receives null instead of its
        // message.
        throw ApiException(ApiError.InvalidResponse(null))
    }
