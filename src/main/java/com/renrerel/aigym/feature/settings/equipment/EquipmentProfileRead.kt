/*
 * Holds the server's equipment profile, decoded from snake_case JSON with decimals read through
 * WireDecimalSerializer. Saves send revision back as their expected revision, and a missing sensor
 * spacing falls back to the default.
 */
package com.renrerel.aigym.feature.settings.equipment

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EquipmentProfileRead(
    @SerialName("bar_mass_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val barMassKg: BigDecimal,
    val plates: List<EquipmentPlate>,
    val revision: Int,
    @SerialName("sensor_spacing_m")
    @Serializable(with = WireDecimalSerializer::class)
    val sensorSpacingM: BigDecimal = DEFAULT_SENSOR_SPACING_M,
)
