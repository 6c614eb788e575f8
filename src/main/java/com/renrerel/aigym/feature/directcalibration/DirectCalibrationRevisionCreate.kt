/*
 * Carries a revision request body whose two fields are validated on construction.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.feature.program.canonicalUuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DirectCalibrationRevisionCreate(
    @SerialName("expected_revision") val expectedRevision: Int,
    @SerialName("idempotency_key") val idempotencyKey: String,
) {
    /**
     * Throws IllegalArgumentException unless expectedRevision is at least 1 and canonicalUuid
     * accepts idempotencyKey; for example, a revision of 0 is rejected.
     */
    init { require(expectedRevision >= 1 && canonicalUuid(idempotencyKey)) }
}
