/*
 * Serializes a whole equipment profile: bar mass and sensor spacing as decimals through
 * WireDecimalSerializer, plates as nested EquipmentPlate entries, plus revision and idempotency
 * fields.
 */
package com.renrerel.aigym.feature.settings.equipment

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A field without SerialName, such as plates, keeps its Kotlin property name on the wire.
 */
@Serializable
data class EquipmentProfilePut(
    @Serializable(with = WireDecimalSerializer::class)
    @SerialName("bar_mass_kg") val barMassKg: BigDecimal,
    @Serializable(with = WireDecimalSerializer::class)
    @SerialName("sensor_spacing_m") val sensorSpacingM: BigDecimal,
    val plates: List<EquipmentPlate>,
    @SerialName("expected_revision") val expectedRevision: Int,
    @SerialName("idempotency_key") val idempotencyKey: String,
)
