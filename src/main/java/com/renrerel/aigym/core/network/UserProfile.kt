/*
 * Holds a user's profile as a kotlinx.serialization data class that maps snake_case JSON keys onto
 * camelCase properties for training goal, grip, body measurements, calibration state and related
 * settings.
 */
package com.renrerel.aigym.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding expects every key to be present; non-null properties such
 * as weightKg reject JSON null, while the nullable ones accept it.
 */
@Serializable
data class UserProfile(
    @SerialName("training_goal") val trainingGoal: String,
    @SerialName("gender") val gender: String,
    @SerialName("grip_width") val gripWidth: String,
    @SerialName("grip_width_ratio") val gripWidthRatio: Double,
    @SerialName("full_name") val fullName: String?,
    @SerialName("weight_kg") val weightKg: Double,
    @SerialName("avatar_url") val avatarUrl: String?,
    @SerialName("is_profile_completed") val isProfileCompleted: Boolean,
    @SerialName("calibration_state") val calibrationState: String,
    @SerialName("historical_1rm") val historical1Rm: Double?,
    @SerialName("height_cm") val heightCm: Double?,
    @SerialName("experience_level") val experienceLevel: String?,
    @SerialName("vbt_goal") val vbtGoal: String?
)
