/*
 * Links an upload to a rep-max attempt by its id and records the weight in kilograms, read from
 * snake_case JSON fields.
 */
package com.renrerel.aigym.feature.progress.repmax

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RepMaxAttemptUploadBindingRead(
    @SerialName("vbt_rep_max_attempt_id")
    val vbtRepMaxAttemptId: String,
    @Serializable(WireDecimalSerializer::class)
    @SerialName("weight_kg")
    val weightKg: BigDecimal,
)
