/*
 * Holds a nullable bench-press estimate and its change in kilograms, plus a display label.
 */
package com.renrerel.aigym.feature.measurement.ui

data class WorkoutBenchStrength(
    val estimateKg: Double?,
    val deltaKg: Double?,
    val sourceLabel: String = "1ПМ · жим лёжа",
)
