/*
 * Holds the decoded reopen reply: the same identity, state and revision fields as the finish
 * reply, without an origin or summary.
 */
package com.renrerel.aigym.feature.program

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SoloVbtSessionReopenRead(
    @SerialName("contract_version") val contractVersion: String,
    @SerialName("training_session_id") val trainingSessionId: String,
    val state: String,
    val revision: Int,
)
