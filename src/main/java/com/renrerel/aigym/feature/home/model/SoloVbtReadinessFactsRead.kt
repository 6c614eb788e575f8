/*
 * Holds readiness facts for one training session: a score and status, the session it came from,
 * and the hours elapsed since it was completed, decoded by kotlinx.serialization from snake_case
 * JSON keys, with timestamps and dates kept as unparsed strings.
 */
package com.renrerel.aigym.feature.home.model

import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default value or is nullable, so decoding fails on any missing or null key;
 * elapsedHours is read through WireDecimalSerializer into a BigDecimal.
 */
@Serializable
data class SoloVbtReadinessFactsRead(
    val id: String,
    @SerialName("policy_version") val policyVersion: String,
    val score: Int,
    val status: String,
    @SerialName("source_training_session_id") val sourceTrainingSessionId: String,
    @SerialName("source_completed_at") val sourceCompletedAt: String,
    @SerialName("calculated_at") val calculatedAt: String,
    @SerialName("elapsed_hours")
    @Serializable(with = WireDecimalSerializer::class)
    val elapsedHours: BigDecimal,
    @SerialName("athlete_timezone") val athleteTimezone: String,
    @SerialName("local_date") val localDate: String,
)
