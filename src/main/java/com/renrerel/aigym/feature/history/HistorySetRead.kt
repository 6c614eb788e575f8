/*
 * Holds one recorded set decoded from snake_case JSON, keeping loads and velocities as BigDecimal
 * through WireDecimalSerializer rather than floating point.
 */
package com.renrerel.aigym.feature.history

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each rep velocity in the list goes through the same decimal serializer; best velocity and
 * velocity loss may be null, while assigned load may not.
 */
@Serializable
data class HistorySetRead(
    @SerialName("set_id") val setId: String,
    val ordinal: Int,
    @SerialName("assigned_load_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val assignedLoadKg: BigDecimal,
    @SerialName("completed_reps") val completedReps: Int,
    val status: String,
    val headline: String,
    @SerialName("rep_velocities_mps")
    val repVelocitiesMps: List<@Serializable(WireDecimalSerializer::class) BigDecimal>,
    @SerialName("best_velocity_mps")
    @Serializable(with = WireDecimalSerializer::class)
    val bestVelocityMps: BigDecimal?,
    @SerialName("velocity_loss_pct")
    @Serializable(with = WireDecimalSerializer::class)
    val velocityLossPct: BigDecimal?,
)
