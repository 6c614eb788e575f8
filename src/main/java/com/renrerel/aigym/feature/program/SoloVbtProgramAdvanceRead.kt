/*
 * Carries the result of advancing a solo VBT program assignment as a serializable record:
 * identifiers, goal, state, revision, a session and the previous session's id.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.home.model.SoloVbtProgramSessionRead
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property is nullable or has a default, so decoding fails when any key is missing or null;
 * SerialName maps the snake_case keys.
 */
@Serializable
data class SoloVbtProgramAdvanceRead(
    @SerialName("contract_version") val contractVersion: String,
    @SerialName("assignment_id") val assignmentId: String,
    @SerialName("program_id") val programId: String,
    @SerialName("program_code") val programCode: String,
    @SerialName("policy_version") val policyVersion: String,
    val goal: String,
    val state: String,
    val revision: Int,
    val session: SoloVbtProgramSessionRead,
    @SerialName("previous_session_id") val previousSessionId: String,
)
