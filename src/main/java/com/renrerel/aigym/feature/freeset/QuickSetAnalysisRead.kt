/*
 * Holds one quick set's analysis as decoded by kotlinx.serialization, mapping snake_case JSON keys
 * onto Kotlin properties and nesting a list of per-load estimates.
 */
package com.renrerel.aigym.feature.freeset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so with default Json settings every key must be present; nullable
 * fields accept JSON null, and each per-rep velocity can be null individually.
 */
@Serializable
data class QuickSetAnalysisRead(
    @SerialName("set_id")
    val setId: String,
    @SerialName("weight_kg")
    val weightKg: Double,
    @SerialName("completed_reps_count")
    val completedRepsCount: Int,
    @SerialName("per_rep_mean_concentric_velocity_mps")
    val perRepMeanConcentricVelocityMps: List<Double?>,
    @SerialName("fastest_mean_concentric_velocity_mps")
    val fastestMeanConcentricVelocityMps: Double?,
    @SerialName("velocity_loss_pct")
    val velocityLossPct: Double?,
    @SerialName("estimated_1rm_kg")
    val estimated1RmKg: Double?,
    @SerialName("estimation_method")
    val estimationMethod: String?,
    @SerialName("unavailable_reason")
    val unavailableReason: String?,
    @SerialName("load_estimates")
    val loadEstimates: List<QuickSetLoadEstimateRead>,
    @SerialName("cross_set_velocity_loss_pct")
    val crossSetVelocityLossPct: Double?,
    @SerialName("reference_set_id")
    val referenceSetId: String?,
)
