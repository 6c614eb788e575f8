/*
 * Pairs a session id with a prescription id; construction throws IllegalArgumentException through
 * require unless canonicalUuid accepts each id.
 */
package com.renrerel.aigym.feature.program

data class ProgramWeightTarget(val sessionId: String, val prescriptionId: String) {
    init {
        require(canonicalUuid(sessionId))
        require(canonicalUuid(prescriptionId))
    }
}
