/*
 * Decoded program payload; kotlinx.serialization maps snake_case JSON keys onto these properties
 * and nests the session as its own serializable type.
 */
package com.renrerel.aigym.feature.home.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key is missing.
 */
@Serializable
data class SoloVbtProgramRead(
    @SerialName("contract_version") val contractVersion: String,
    @SerialName("assignment_id") val assignmentId: String,
    @SerialName("program_id") val programId: String,
    @SerialName("program_code") val programCode: String,
    @SerialName("policy_version") val policyVersion: String,
    val goal: String,
    val state: String,
    val revision: Int,
    val session: SoloVbtProgramSessionRead,
)
