/*
 * Models one measured exercise set decoded with kotlinx.serialization, mapping snake_case JSON
 * keys to Kotlin properties.
 */
package com.renrerel.aigym.feature.measurement

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Velocity fields are nullable, and the per-rep velocity list may contain null entries.
 */
@Serializable
data class MeasurementSetRead(
    @SerialName("set_id") val setId: String,
    @SerialName("exercise_type") val exerciseType: String,
    @SerialName("weight_kg") val weightKg: Double,
    @SerialName("created_at") val createdAt: String,
    @SerialName("rep_count") val repCount: Int,
    @SerialName("mean_velocity_mps") val meanVelocityMps: Double?,
    @SerialName("velocity_loss_pct") val velocityLossPct: Double?,
    @SerialName("rep_velocities_mps") val repVelocitiesMps: List<Double?>,
)
