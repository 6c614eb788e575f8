/*
 * Holds a requested load with up to three ConstructibleLoadRead candidates: exact, nearest lower
 * and nearest higher.
 */
package com.renrerel.aigym.feature.freeset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * requestedLoadKg stays a plain String, unlike the BigDecimal weights, and any candidate may be
 * null.
 */
@Serializable
data class EquipmentResolveRead(
    @SerialName("requested_load_kg") val requestedLoadKg: String,
    @SerialName("exact") val exact: ConstructibleLoadRead?,
    @SerialName("nearest_lower") val nearestLower: ConstructibleLoadRead?,
    @SerialName("nearest_higher") val nearestHigher: ConstructibleLoadRead?,
)
