/*
 * Holds the solo VBT strength progress payload decoded by kotlinx.serialization, with SerialName
 * mapping snake_case JSON keys onto the camelCase properties.
 */
package com.renrerel.aigym.feature.home.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only profile_estimate has a default, so a payload may leave that key out.
 */
@Serializable
data class SoloVbtStrengthProgressRead(
    @SerialName("contract_version") val contractVersion: String,
    val state: String,
    @SerialName("unavailable_reason") val unavailableReason: String?,
    @SerialName("formula_version") val formulaVersion: String,
    @SerialName("series_key") val seriesKey: String,
    val estimates: List<SoloVbtStrengthEstimateRead>,
    val milestone: SoloVbtStrengthMilestoneRead?,
    @SerialName("profile_estimate") val profileEstimate: SoloVbtProfileEstimateRead? = null,
)
