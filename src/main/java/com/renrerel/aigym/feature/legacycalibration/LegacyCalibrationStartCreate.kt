/*
 * Carries a serializable start request (an entered one-rep max, a plate increment and an
 * idempotency key) that is validated during construction.
 */
package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import com.renrerel.aigym.feature.program.canonicalUuid
import com.renrerel.aigym.feature.programcreation.requireDecimal
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both decimal fields use WireDecimalSerializer for their wire form.
 */
@Serializable
data class LegacyCalibrationStartCreate(
    @Serializable(WireDecimalSerializer::class)
    @SerialName("entered_1rm_kg") val entered1RmKg: BigDecimal,
    @Serializable(WireDecimalSerializer::class)
    @SerialName("plate_increment_kg") val plateIncrementKg: BigDecimal,
    @SerialName("idempotency_key") val idempotencyKey: String
) {
    init {
        requireDecimal(entered1RmKg, BigDecimal("1000"))
        requireDecimal(plateIncrementKg, BigDecimal("100"))
        // require throws IllegalArgumentException when the key is not a canonical UUID, so
        // construction fails.
        require(canonicalUuid(idempotencyKey))
    }
}
