/*
 * Holds what the calibration gate shows: the goal title, step progress as two counts, and whether
 * sensors are bound.
 */
package com.renrerel.aigym.feature.home.ui

data class CalibrationGateProjection(
    val goalTitle: String,
    val completedSteps: Int,
    val totalSteps: Int,
    val sensorsBound: Boolean,
)
