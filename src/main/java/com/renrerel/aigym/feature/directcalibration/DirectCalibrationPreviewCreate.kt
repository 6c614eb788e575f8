/*
 * Carries the starting load and per-step increment in kilograms for a direct calibration preview
 * request, sent as snake_case decimal fields that default to 20 and 5.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DirectCalibrationPreviewCreate(
    @SerialName("starting_load_kg") @Serializable(with = WireDecimalSerializer::class)
    val startingLoadKg: BigDecimal = BigDecimal("20"),
    @SerialName("load_increment_kg") @Serializable(with = WireDecimalSerializer::class)
    val loadIncrementKg: BigDecimal = BigDecimal("5"),
) {
    /**
     * Runs on every construction, deserialization included, passing each value to requireInput
     * with its own bound: 1000 for the start, 100 for the increment.
     */
    init {
        requireInput(startingLoadKg, BigDecimal("1000"))
        requireInput(loadIncrementKg, BigDecimal("100"))
    }
}
