/*
 * Declares the session-execution calls, each keyed by athlete id, generation and session id, and a
 * wrapper that runs a call and maps a failed response check to an API error.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException

interface ProgramExecutionBoundary {
    suspend fun current(
        athleteId: String,
        generation: Long,
        sessionId: String,
    ): SoloVbtSessionExecutionRead

    suspend fun overrideLoad(
        athleteId: String,
        generation: Long,
        sessionId: String,
        prescriptionId: String,
        request: SoloVbtPrescriptionLoadOverrideCreate,
    ): SoloVbtSessionExecutionRead

    suspend fun manual(
        athleteId: String,
        generation: Long,
        sessionId: String,
        prescriptionId: String,
        request: ProgramManualDecisionCreate,
    ): ProgramManualDecisionRead

    /**
     * Returns nothing, so no response body is checked for this call.
     */
    suspend fun discard(
        athleteId: String,
        generation: Long,
        sessionId: String,
        setId: String,
        request: ProgramDiscardCreate,
    )
}

// Turns a failed contract check on the response into an invalid-response API error.
internal suspend fun <T> validatedExecution(
    block: suspend () -> T,
): T {
    try {
        return block()
    } catch (e: IllegalArgumentException) {
        // Any IllegalArgumentException raised inside the block is mapped, including ones not
        // thrown by require, and the original exception is dropped; all other exception types
        // propagate unchanged.
        throw ApiException(ApiError.InvalidResponse(null))
    }
}
