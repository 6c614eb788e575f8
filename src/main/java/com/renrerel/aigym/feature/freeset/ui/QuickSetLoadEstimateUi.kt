/*
 * Pairs a whole-number percentage with a weight in kilograms.
 */
package com.renrerel.aigym.feature.freeset.ui

data class QuickSetLoadEstimateUi(
    val percentage: Int,
    val weightKg: Double,
)
