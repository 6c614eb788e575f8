/*
 * Holds a user record decoded from JSON by kotlinx.serialization, with @SerialName mapping
 * snake_case keys onto camelCase properties.
 */
package com.renrerel.aigym.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The eight properties without defaults must be present in the JSON or decoding throws, while the
 * four nullable ones become null when their keys are absent.
 */
@Serializable
data class UserRead(
    val id: String,
    val email: String,
    @SerialName("training_goal")
    val trainingGoal: String,
    val gender: String,
    @SerialName("grip_width")
    val gripWidth: String,
    @SerialName("grip_width_ratio")
    val gripWidthRatio: Double,
    @SerialName("weight_kg")
    val weightKg: Double,
    @SerialName("is_profile_completed")
    val isProfileCompleted: Boolean,
    @SerialName("full_name")
    val fullName: String? = null,
    @SerialName("avatar_url")
    val avatarUrl: String? = null,
    @SerialName("default_left_sensor_id")
    val defaultLeftSensorId: String? = null,
    @SerialName("default_right_sensor_id")
    val defaultRightSensorId: String? = null
)
