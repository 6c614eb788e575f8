/*
 * Holds a manual program decision decoded from snake_case JSON, which callers check against the
 * session and prescription they asked about before using it.
 */
package com.renrerel.aigym.feature.program

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgramManualDecisionRead(
    @SerialName("contract_version") val contractVersion: String,
    @SerialName("training_session_id") val trainingSessionId: String,
    @SerialName("prescription_id") val prescriptionId: String,
    val state: String,
    val decision: String,
    val revision: Int,
    @SerialName("next_load_kg") val nextLoadKg: String? = null,
) {
    /**
     * Throws IllegalArgumentException at the first failed check and otherwise returns the same
     * instance, so the call can be chained straight after decoding.
     */
    fun requireValid(sessionId: String, prescriptionId: String): ProgramManualDecisionRead {
        require(contractVersion == "solo-vbt-execution-v1")
        require(trainingSessionId == sessionId && canonicalUuid(trainingSessionId))
        require(this.prescriptionId == prescriptionId && canonicalUuid(this.prescriptionId))
        require(state in setOf("CONTINUED", "FINISHED"))
        require(decision in setOf("KEEP_CURRENT", "USE_NEXT_LOAD", "FINISH_SESSION"))
        require(revision >= 1)
        return this
    }
}
