/*
 * Serializable model holding a contract version, per-exercise capabilities and one vbt capability
 * block.
 */
package com.renrerel.aigym.feature.home.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire key contract_version maps to contractVersion; the other keys match their property names.
 */
@Serializable
data class SoloCapabilitiesRead(
    @SerialName("contract_version") val contractVersion: String,
    val exercises: List<ExerciseCapabilityRead>,
    val vbt: SoloVbtCapabilityRead,
)
