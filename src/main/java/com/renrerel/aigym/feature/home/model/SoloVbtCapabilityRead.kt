/*
 * Holds one JSON payload describing a solo VBT capability, decoded through kotlinx.serialization
 * into a single immutable data class. SerialName maps each snake_case key to a camelCase property.
 * State, reasons and the many version fields stay plain strings, so any value the server sends
 * decodes without validation here.
 */
package com.renrerel.aigym.feature.home.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so under default Json settings every key must be present; exercise
 * and unavailable_reason may be null but still need their key.
 */
@Serializable
data class SoloVbtCapabilityRead(
    @SerialName("capability_version")
    val capabilityVersion: String,
    val state: String,
    val exercise: String?,
    @SerialName("unavailable_reason")
    val unavailableReason: String?,
    @SerialName("supported_goals")
    val supportedGoals: List<String>,
    @SerialName("goal_policy_version")
    val goalPolicyVersion: String,
    @SerialName("calibration_contract_version")
    val calibrationContractVersion: String,
    @SerialName("calibration_policy_version")
    val calibrationPolicyVersion: String,
    @SerialName("program_contract_version")
    val programContractVersion: String,
    @SerialName("program_policy_version")
    val programPolicyVersion: String,
    @SerialName("execution_contract_version")
    val executionContractVersion: String,
    @SerialName("execution_policy_version")
    val executionPolicyVersion: String,
    @SerialName("strength_progress_contract_version")
    val strengthProgressContractVersion: String,
    @SerialName("dashboard_contract_version")
    val dashboardContractVersion: String,
    @SerialName("dashboard_policy_version")
    val dashboardPolicyVersion: String,
    @SerialName("calibration_required")
    val calibrationRequired: Boolean,
    @SerialName("legacy_solo_isolated")
    val legacySoloIsolated: Boolean,
    @SerialName("measurement_limitation")
    val measurementLimitation: String,
)
