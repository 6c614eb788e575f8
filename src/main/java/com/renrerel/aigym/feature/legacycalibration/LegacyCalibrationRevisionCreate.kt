package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.feature.program.canonicalUuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for creating a calibration revision against an expected revision. */
@Serializable
data class LegacyCalibrationRevisionCreate(
    @SerialName("expected_revision") val expectedRevision: Int,
    @SerialName("idempotency_key") val idempotencyKey: String
) {
    /**
     * Construction throws IllegalArgumentException unless the expected revision is at least 1 and
     * the key passes canonicalUuid.
     */
    init {
        require(expectedRevision >= 1)
        require(canonicalUuid(idempotencyKey))
    }
}
