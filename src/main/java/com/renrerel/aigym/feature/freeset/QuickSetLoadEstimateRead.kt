/*
 * One load estimate: a percentage and its weight, read from JSON key weight_kg.
 */
package com.renrerel.aigym.feature.freeset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuickSetLoadEstimateRead(
    val percentage: Int,
    @SerialName("weight_kg") val weightKg: Double,
)
