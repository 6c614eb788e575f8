package com.renrerel.aigym.feature.home.model

import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single session of a Solo VBT program. */
@Serializable
data class SoloVbtProgramSessionRead(
    val id: String,
    val ordinal: Int,
    val total: Int,
    @SerialName("day_offset") val dayOffset: Int,
    @SerialName("work_set_count") val workSetCount: Int,
    @Serializable(with = WireDecimalSerializer::class)
    @SerialName("load_percentage") val loadPercentage: BigDecimal,
    @SerialName("rest_seconds") val restSeconds: Int,
    @Serializable(with = WireDecimalSerializer::class)
    @SerialName("velocity_loss_cap_pct") val velocityLossCapPct: BigDecimal,
)
