/*
 * Holds an acknowledgment decoded from snake_case JSON fields, with expectedFirstMcvMps read
 * through WireDecimalSerializer; requireValid then checks it against the session the caller
 * expects.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgramLegacyDiscardAck(
    @SerialName("contract_version") val contractVersion: String,
    @SerialName("training_session_id") val trainingSessionId: String,
    @SerialName("baseline_id") val baselineId: String,
    val state: String,
    val revision: Int,
    @SerialName("expected_first_mcv_mps")
    @Serializable(with = WireDecimalSerializer::class)
    val expectedFirstMcvMps: BigDecimal,
) {
    /**
     * Throws IllegalArgumentException at the first failed check; otherwise it returns this same
     * instance, so the call can be chained.
     */
    fun requireValid(sessionId: String): ProgramLegacyDiscardAck {
        require(contractVersion == "solo-vbt-execution-v1" && trainingSessionId == sessionId && canonicalUuid(trainingSessionId))
        require(baselineId.isNotBlank())
        require(canonicalUuid(baselineId))
        // State must be ACTIVE or FINISHED, revision at least 1, and expectedFirstMcvMps strictly
        // positive, so 0 fails.
        require(state in setOf("ACTIVE", "FINISHED") && revision >= 1 && expectedFirstMcvMps.signum() > 0)
        return this
    }
}
