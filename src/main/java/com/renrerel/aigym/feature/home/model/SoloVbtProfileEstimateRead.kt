/*
 * Decodes a snake_case JSON estimate, routing each decimal field through WireDecimalSerializer
 * into BigDecimal and the count and timestamp into plain Int and String.
 */
package com.renrerel.aigym.feature.home.model

import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so with the default Json configuration every key must be present;
 * rSquared and updatedAt also accept JSON null.
 */
@Serializable
public data class SoloVbtProfileEstimateRead(
    @SerialName("e1rm_kg") @Serializable(with = WireDecimalSerializer::class) val e1RmKg: BigDecimal,
    @SerialName("lower_kg") @Serializable(with = WireDecimalSerializer::class) val lowerKg: BigDecimal,
    @SerialName("target_kg") @Serializable(with = WireDecimalSerializer::class) val targetKg: BigDecimal,
    @SerialName("fraction") @Serializable(with = WireDecimalSerializer::class) val fraction: BigDecimal,
    @SerialName("r_squared") @Serializable(with = WireDecimalSerializer::class) val rSquared: BigDecimal?,
    @SerialName("observation_count") val observationCount: Int,
    @SerialName("updated_at") val updatedAt: String?,
)
