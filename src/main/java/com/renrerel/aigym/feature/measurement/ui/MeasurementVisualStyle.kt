/*
 * Shared colors for the measurement screens; secondary is ink at 60% alpha rather than its own hex
 * value.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.ui.graphics.Color

object MeasurementVisualStyle {
    val background = Color(0xFFF0F0F0)
    val surface = Color.White
    val raised = Color(0xFFF7F7F7)
    val ink = Color(0xFF212325)
    val secondary = ink.copy(alpha = 0.6f)
    val green = Color(0xFF3C7E3E)
}
