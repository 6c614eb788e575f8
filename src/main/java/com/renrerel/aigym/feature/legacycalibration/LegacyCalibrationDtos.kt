/*
 * Request bodies for calibration calls, serialized with snake_case names. The revision request
 * adds the revision the caller expects to change.
 */
package com.renrerel.aigym.feature.legacycalibration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LegacyCalibrationStartCreate(
    @SerialName("idempotency_key") val idempotencyKey: String,
)

@Serializable
data class LegacyCalibrationRevisionCreate(
    @SerialName("expected_revision") val expectedRevision: Int,
    @SerialName("idempotency_key") val idempotencyKey: String,
)
