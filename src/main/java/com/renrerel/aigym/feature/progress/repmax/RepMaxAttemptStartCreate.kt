/*
 * A JSON request body for starting a rep-max attempt: the load in kilograms as a wire decimal,
 * plus an idempotency key.
 */
package com.renrerel.aigym.feature.progress.repmax

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RepMaxAttemptStartCreate(
    @Serializable(WireDecimalSerializer::class)
    @SerialName("load_kg")
    val loadKg: BigDecimal,
    @SerialName("idempotency_key")
    val idempotencyKey: String,
)
