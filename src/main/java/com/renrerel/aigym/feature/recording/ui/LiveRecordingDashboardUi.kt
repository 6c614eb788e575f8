/*
 * Holds one immutable snapshot of the live recording dashboard, and two snapshots with equal
 * fields compare equal.
 */
package com.renrerel.aigym.feature.recording.ui

import kotlin.ranges.IntRange

data class LiveRecordingDashboardUi(
    val reps: Int,
    val velocity: Double?,
    val repVelocities: List<Double>,
    val velocityLossPercent: Double?,
    val palette: LiveRecordingPalette,
    val targetRange: IntRange?,
    val leftSensorConnected: Boolean,
    val rightSensorConnected: Boolean,
    val offline: Boolean,
    val guidanceText: String,
    val metricsAvailable: Boolean = true
)
