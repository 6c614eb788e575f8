/*
 * Carries one exercise of a workout detail, mapped to snake_case JSON keys. Tonnage is decoded
 * through WireDecimalSerializer into a BigDecimal, and comparisonText may be null.
 */
package com.renrerel.aigym.feature.history

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExerciseSummaryRead(
    @SerialName("context_id") val contextId: String,
    val exercise: String,
    val headline: String,
    @SerialName("set_count") val setCount: Int,
    @SerialName("rep_count") val repCount: Int,
    @SerialName("tonnage_kg") @Serializable(with = WireDecimalSerializer::class) val tonnageKg: BigDecimal,
    val sets: List<HistorySetRead>,
    @SerialName("comparison_text") val comparisonText: String?,
)
