/*
 * Summarises a set's weight and reps, with optional analysis, optional unavailability text and a
 * retry flag that defaults to false.
 */
package com.renrerel.aigym.feature.freeset.ui

data class QuickSetSummaryUi(
    val weightKg: Double,
    val repCount: Int,
    val analysis: QuickSetAnalysisUi? = null,
    val analysisUnavailableText: String? = null,
    val canRetryAnalysis: Boolean = false,
)
