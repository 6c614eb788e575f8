/*
 * Holds the points of a progress chart together with the lower and upper bounds of its y-axis.
 */
package com.renrerel.aigym.feature.progress.presentation

internal data class ProgressChart(
    val points: List<ProgressPoint>,
    val lowerBound: Double,
    val upperBound: Double,
)
