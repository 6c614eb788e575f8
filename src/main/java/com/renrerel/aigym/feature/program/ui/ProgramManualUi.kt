/*
 * Holds display-ready manual-mode data; current weight is preformatted text while incrementKg
 * stays numeric.
 */
package com.renrerel.aigym.feature.program.ui

data class ProgramManualUi(
    val ordinal: Int,
    val total: Int,
    val currentWeightKg: String,
    val reasonText: String,
    val incrementKg: Double,
    val completedSetsNote: String,
)
