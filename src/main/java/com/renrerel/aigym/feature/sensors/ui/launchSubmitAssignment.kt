/*
 * Creates the assignment from the left and right selections and the current activation code.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.runtime.MutableState
import com.renrerel.aigym.feature.sensors.RealSensorsFeature

internal suspend fun launchSubmitAssignment(
    feature: RealSensorsFeature,
    left: String,
    right: String,
    activationCode: MutableState<String>,
) {
    // The code is read from its state once, at the time of the call.
    feature.create(left, right, activationCode.value)
}
