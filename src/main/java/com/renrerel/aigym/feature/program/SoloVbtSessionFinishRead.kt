/*
 * Holds the decoded reply to finishing a session, including its nested summary.
 */
package com.renrerel.aigym.feature.program

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * State and finishOrigin stay plain strings, so any value the server sends still decodes.
 */
@Serializable
data class SoloVbtSessionFinishRead(
    @SerialName("contract_version") val contractVersion: String,
    @SerialName("training_session_id") val trainingSessionId: String,
    val state: String,
    val revision: Int,
    @SerialName("finish_origin") val finishOrigin: String,
    val summary: SoloVbtSessionSummaryRead,
)
