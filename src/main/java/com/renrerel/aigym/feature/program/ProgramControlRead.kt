/*
 * Serializable response reporting an assignment's state and revision under a contract version,
 * with snake_case JSON keys.
 */
package com.renrerel.aigym.feature.program

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgramControlRead(
    @SerialName("contract_version") val contractVersion: String,
    @SerialName("assignment_id") val assignmentId: String,
    val state: String,
    val revision: Int,
)
