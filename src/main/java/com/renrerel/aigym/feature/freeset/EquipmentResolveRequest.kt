/*
 * JSON request body that carries the requested load as a string under the key requested_load_kg.
 */
package com.renrerel.aigym.feature.freeset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EquipmentResolveRequest(
    @SerialName("requested_load_kg") val requestedLoadKg: String,
)
