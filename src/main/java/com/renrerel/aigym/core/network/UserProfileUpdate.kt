/*
 * Holds the fields of a user profile to be sent as JSON, where every field is nullable and
 * defaults to null so a caller fills in only what it changes; whether nulls are written out
 * depends on the Json instance's encodeDefaults and explicitNulls settings.
 */
package com.renrerel.aigym.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName gives the snake_case JSON key, while gender has none and keeps its property name
 * as the key.
 */
@Serializable
data class UserProfileUpdate(
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("calibration_state") val calibrationState: String? = null,
    @SerialName("experience_level") val experienceLevel: String? = null,
    @SerialName("full_name") val fullName: String? = null,
    val gender: String? = null,
    @SerialName("grip_width") val gripWidth: String? = null,
    @SerialName("grip_width_ratio") val gripWidthRatio: Double? = null,
    @SerialName("height_cm") val heightCm: Double? = null,
    @SerialName("historical_1rm") val historical1Rm: Double? = null,
    @SerialName("is_profile_completed") val isProfileCompleted: Boolean? = null,
    @SerialName("training_goal") val trainingGoal: String? = null,
    @SerialName("vbt_goal") val vbtGoal: String? = null,
    @SerialName("weight_kg") val weightKg: Double? = null
)
