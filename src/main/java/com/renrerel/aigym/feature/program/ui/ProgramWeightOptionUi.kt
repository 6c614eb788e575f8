/*
 * Describes one selectable weight choice and keeps its exact total as a BigDecimal.
 */
package com.renrerel.aigym.feature.program.ui

import java.math.BigDecimal

data class ProgramWeightOptionUi(
    val id: String,
    val totalKg: BigDecimal,
    val reason: String,
    val plateSummary: String,
)
