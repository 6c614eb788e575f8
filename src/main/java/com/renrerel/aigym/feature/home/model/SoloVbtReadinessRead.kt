/*
 * Decodes solo VBT readiness data: a state, plus a reason read from "unavailable_reason" and
 * facts, both nullable.
 */
package com.renrerel.aigym.feature.home.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SoloVbtReadinessRead(
    val state: String,
    @SerialName("unavailable_reason") val unavailableReason: String?,
    val facts: SoloVbtReadinessFactsRead?,
)
