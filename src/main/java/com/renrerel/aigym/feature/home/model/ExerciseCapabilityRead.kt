/*
 * Holds one exercise's capability record decoded by kotlinx.serialization, mapping snake_case JSON
 * keys to Kotlin properties.
 */
package com.renrerel.aigym.feature.home.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default or is nullable, so decoding fails if any key is missing or null.
 */
@Serializable
data class ExerciseCapabilityRead(
    @SerialName("applicable_result_sections")
    val applicableResultSections: List<String>,
    @SerialName("bench_detail")
    val benchDetail: String,
    val exercise: String,
    @SerialName("first_check_supported")
    val firstCheckSupported: Boolean,
    @SerialName("live_evaluation_supported")
    val liveEvaluationSupported: Boolean,
    @SerialName("rule_version")
    val ruleVersion: String,
    @SerialName("solo_allowed")
    val soloAllowed: Boolean,
    @SerialName("supported_goals")
    val supportedGoals: List<String>,
    val variant: String,
)
