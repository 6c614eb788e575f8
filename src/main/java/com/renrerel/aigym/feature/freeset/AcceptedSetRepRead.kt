/*
 * Maps the snake_case JSON keys rep_number, is_completed and max_v onto Kotlin properties;
 * decoding fails if any key is missing, since none has a default.
 */
package com.renrerel.aigym.feature.freeset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AcceptedSetRepRead(
    @SerialName("rep_number") val repNumber: Int,
    @SerialName("is_completed") val isCompleted: Boolean,
    @SerialName("max_v") val maxVelocity: Double,
)
