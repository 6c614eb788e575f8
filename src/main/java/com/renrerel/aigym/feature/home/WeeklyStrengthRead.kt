/*
 * Holds a weekly strength payload decoded with kotlinx.serialization, reading the kg amounts
 * through WeeklyDecimalSerializer, and offers validated() to check that the decoded fields fit the
 * contract and the state. Callers decode first, then call validated(), which either returns the
 * same instance or throws.
 */
package com.renrerel.aigym.feature.home

import java.math.BigDecimal
import java.time.OffsetDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WeeklyStrengthRead(
    @SerialName("contract_version") val contractVersion: String,
    val state: WeeklyStrengthState,
    @SerialName("unavailable_reason") val unavailableReason: WeeklyStrengthReason?,
    val source: WeeklyStrengthSource?,
    @SerialName("current_kg") @Serializable(with = WeeklyDecimalSerializer::class) val currentKg: BigDecimal?,
    @SerialName("baseline_kg") @Serializable(with = WeeklyDecimalSerializer::class) val baselineKg: BigDecimal?,
    @SerialName("delta_kg") @Serializable(with = WeeklyDecimalSerializer::class) val deltaKg: BigDecimal?,
    @SerialName("current_as_of") val currentAsOf: String,
    @SerialName("baseline_as_of") val baselineAsOf: String,
    @SerialName("current_value_at") val currentValueAt: String?,
    @SerialName("baseline_value_at") val baselineValueAt: String?,
    @SerialName("method_version") val methodVersion: String?,
    @SerialName("exercise_variant") val exerciseVariant: String?,
    @SerialName("series_key") val seriesKey: String?,
) {
    fun validated(): WeeklyStrengthRead {
        // Only this exact version string passes; any other value throws IllegalArgumentException.
        require(contractVersion == "solo-vbt-weekly-strength-v1")
        // listOfNotNull skips null value timestamps, so the two as-of strings are always parsed.
        // An unparseable string throws DateTimeParseException rather than
        // IllegalArgumentException.
        listOfNotNull(currentAsOf, baselineAsOf, currentValueAt, baselineValueAt).forEach {
            OffsetDateTime.parse(it)
        }
        when (state) {
            // Needs a source, all three kg values, baselineValueAt and methodVersion, with no
            // reason set. currentValueAt, exerciseVariant and seriesKey may still be null.
            WeeklyStrengthState.AVAILABLE -> require(
                unavailableReason == null &&
                    source != null &&
                    currentKg != null &&
                    baselineKg != null &&
                    deltaKg != null &&
                    baselineValueAt != null &&
                    methodVersion != null,
            )
            // Needs a reason and forbids baseline and delta, but currentKg and source may still be
            // set.
            WeeklyStrengthState.UNAVAILABLE -> require(
                unavailableReason != null && baselineKg == null && deltaKg == null,
            )
        }
        // Returns this unchanged so the check can be chained right after decoding.
        return this
    }
}
