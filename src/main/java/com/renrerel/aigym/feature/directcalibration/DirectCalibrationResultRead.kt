/*
 * Holds a calibration result decoded from snake_case JSON keys, with the kilogram estimate and its
 * bounds read as BigDecimal through WireDecimalSerializer.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three estimate fields default to null, so payloads that omit them still decode;
 * modelVersion, sourceSetIds and state have no defaults and must be present.
 */
@Serializable
data class DirectCalibrationResultRead(
    @Serializable(with = WireDecimalSerializer::class) @SerialName("e1rm_kg") val e1rmKg: BigDecimal? = null,
    @Serializable(with = WireDecimalSerializer::class) @SerialName("e1rm_lower_kg") val e1rmLowerKg: BigDecimal? = null,
    @Serializable(with = WireDecimalSerializer::class) @SerialName("e1rm_upper_kg") val e1rmUpperKg: BigDecimal? = null,
    @SerialName("model_version") val modelVersion: String,
    @SerialName("source_set_ids") val sourceSetIds: List<String>,
    val state: String,
)
