/*
 * Maps a JSON object with keys set_id, weight and reps to a set holding its list of rep records.
 */
package com.renrerel.aigym.feature.freeset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AcceptedSetRead(
    @SerialName("set_id") val setId: String,
    val weight: Double,
    val reps: List<AcceptedSetRepRead>,
)
