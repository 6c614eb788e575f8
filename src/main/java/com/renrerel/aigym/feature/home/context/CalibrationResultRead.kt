/*
 * Holds one calibration result as read from JSON, mapping snake_case keys to properties; the three
 * e1rm decimals are decoded through WireDecimalSerializer.
 */
package com.renrerel.aigym.feature.home.context

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The e1rm fields default to null, so a payload may omit them, while model version, state and
 * source set IDs must be present.
 */
@Serializable
data class CalibrationResultRead(
    @SerialName("model_version") val modelVersion: String,
    val state: String,
    @SerialName("source_set_ids") val sourceSetIds: List<String>,
    @SerialName("e1rm_kg") @Serializable(WireDecimalSerializer::class) val e1RmKg: BigDecimal? = null,
    @SerialName("e1rm_lower_kg") @Serializable(WireDecimalSerializer::class) val e1RmLowerKg: BigDecimal? = null,
    @SerialName("e1rm_upper_kg") @Serializable(WireDecimalSerializer::class) val e1RmUpperKg: BigDecimal? = null,
)
