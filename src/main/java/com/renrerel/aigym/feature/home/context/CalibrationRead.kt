/*
 * Calibration record decoded with kotlinx.serialization, where SerialName maps snake_case keys to
 * properties.
 */
package com.renrerel.aigym.feature.home.context

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing id, result, revision or state keys decode as null, null, 1 and "PENDING".
 */
@Serializable
data class CalibrationRead(
    @SerialName("contract_version") val contractVersion: String,
    @SerialName("assignment_id") val assignmentId: String,
    @SerialName("program_id") val programId: String?,
    @SerialName("training_session_id") val trainingSessionId: String,
    val goal: String,
    @SerialName("policy_version") val policyVersion: String,
    val steps: List<CalibrationStepRead>,
    val id: String? = null,
    val result: CalibrationResultRead? = null,
    val revision: Int = 1,
    val state: String = "PENDING",
)
