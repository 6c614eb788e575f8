/*
 * Holds one assessment ready for display: weights arrive as preformatted strings, while reps,
 * meanMcvMps, fatiguePct and nextWeightKg may be null when absent.
 */
package com.renrerel.aigym.feature.program.ui

data class ProgramAssessmentUi(
    val ordinal: Int,
    val total: Int,
    val currentWeightKg: String,
    val decisionTitle: String,
    val decisionDetail: String,
    val isStop: Boolean,
    val reps: Int?,
    val meanMcvMps: Double?,
    val fatiguePct: Double?,
    val nextWeightKg: String?,
    val restSeconds: Int,
    val isContinue: Boolean = false,
)
