package com.renrerel.aigym.feature.history

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.math.BigDecimal

/** Локальный DTO решения. */
@Serializable
data class BenchDecisionRead(
    @SerialName("decision") val decision: String,
    @SerialName("title") val title: String,
    @SerialName("text") val text: String,
    @SerialName("next_load_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val nextLoadKg: BigDecimal?,
    @SerialName("velocity_loss_pct")
    @Serializable(with = WireDecimalSerializer::class)
    val velocityLossPct: BigDecimal?,
)
