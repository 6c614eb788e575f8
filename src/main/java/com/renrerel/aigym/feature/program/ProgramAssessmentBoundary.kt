/*
 * Declares a suspending set-assessment call, plus an extension that checks its result against the
 * caller's expected ids and fixed contract values, throwing IllegalArgumentException on the first
 * failed check.
 */
package com.renrerel.aigym.feature.program

interface ProgramAssessmentBoundary {
    suspend fun assess(
        athleteId: String,
        sessionId: String,
        prescriptionId: String,
        request: ProgramAssessmentCreate,
        expectedSessionGeneration: Long,
    ): SoloVbtSetAssessmentRead
}

internal fun SoloVbtSetAssessmentRead.requireValid(
    expectedSessionId: String,
    expectedPrescriptionId: String,
    expectedSourceSetId: String,
): SoloVbtSetAssessmentRead {
    require(contractVersion == "solo-vbt-execution-v1")
    // Each id must pass canonicalUuid and equal the expected one, so a result for another session,
    // prescription or set is rejected.
    require(canonicalUuid(trainingSessionId) && trainingSessionId == expectedSessionId)
    require(canonicalUuid(prescriptionId) && prescriptionId == expectedPrescriptionId)
    require(canonicalUuid(sourceSetId) && sourceSetId == expectedSourceSetId)
    // Ordinal must be 1 to 3, revision at least 1, and rest exactly 240 seconds.
    require(ordinal in 1..3)
    require(revision >= 1)
    require(restSeconds == 240)
    require(state in setOf("ASSESSED", "MANUAL_CHOICE_REQUIRED"))
    require(
        decision in setOf(
            "CONTINUE",
            "ADJUST_NEXT_SET",
            "STOP_CURRENT_SET",
            "MANUAL_CHOICE_REQUIRED",
        ),
    )
    // Returns the same instance, so a call can end in requireValid(...) and use the checked result
    // directly.
    return this
}
