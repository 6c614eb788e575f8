/*
 * Holds a serializable payload of two decimal loads and a key under snake_case wire names, with
 * loads defaulting to 20 and 5.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import com.renrerel.aigym.feature.program.canonicalUuid
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DirectCalibrationStartCreate(
    @SerialName("starting_load_kg") @Serializable(with = WireDecimalSerializer::class) val startingLoadKg: BigDecimal = BigDecimal("20"),
    @SerialName("load_increment_kg") @Serializable(with = WireDecimalSerializer::class) val loadIncrementKg: BigDecimal = BigDecimal("5"),
    @SerialName("idempotency_key") val idempotencyKey: String,
) {
    /**
     * Checks run in init, so both direct construction and deserialization throw when any check
     * fails.
     */
    init {
        requireInput(startingLoadKg, BigDecimal("1000"))
        requireInput(loadIncrementKg, BigDecimal("100"))
        // require throws IllegalArgumentException when canonicalUuid returns false for the key.
        require(canonicalUuid(idempotencyKey))
    }
}
