/*
 * Carries one mean concentric velocity per rep, where an entry may be null, plus optional summary
 * metrics and load estimates that default to null or empty.
 */
package com.renrerel.aigym.feature.freeset.ui

data class QuickSetAnalysisUi(
    val perRepMeanConcentricVelocityMps: List<Double?>,
    val fastestMeanConcentricVelocityMps: Double? = null,
    val velocityLossPct: Double? = null,
    val crossSetVelocityLossPct: Double? = null,
    val estimated1RmKg: Double? = null,
    val loadEstimates: List<QuickSetLoadEstimateUi> = emptyList(),
)
