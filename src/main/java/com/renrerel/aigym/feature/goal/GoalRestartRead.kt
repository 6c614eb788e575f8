/*
 * Holds the decoded restart-goal response and checks it against the request that produced it.
 * requireValid returns the same object only when four things hold: the contract version matches,
 * the goal echoes the expected one, calibration is required, and any cancelled assignment id
 * passes isCanonicalUuid. Otherwise require throws IllegalArgumentException.
 */
package com.renrerel.aigym.feature.goal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoalRestartRead(
    @SerialName("contract_version")
    val contractVersion: String,
    val goal: Goal,
    @SerialName("cancelled_assignment_id")
    val cancelledAssignmentId: String?,
    @SerialName("calibration_required")
    val calibrationRequired: Boolean,
) {
    fun requireValid(expectedGoal: Goal): GoalRestartRead = apply {
        require(contractVersion == CONTRACT_VERSION) { "Unsupported restart-goal contract version" }
        require(goal == expectedGoal) { "Restart-goal response does not match the request" }
        require(calibrationRequired) { "restart-goal must require calibration" }
        // A null id is accepted, so a restart that cancelled nothing still passes.
        require(cancelledAssignmentId == null || cancelledAssignmentId.isCanonicalUuid()) {
            "cancelled_assignment_id must be a UUID when present"
        }
    }

    companion object {
        const val CONTRACT_VERSION = "solo-vbt-program-v2-calibrated-prerequisite"
    }
}
