/*
 * Holds one set row of a session summary, with the weight already formatted as text.
 */
package com.renrerel.aigym.feature.program.ui

data class ProgramSummarySetUi(
    val ordinal: Int,
    val weightKg: String,
    val reps: Int,
    val decisionText: String,
)
