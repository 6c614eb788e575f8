/*
 * Suspends while the feature reconnects for the given connection issue; any exception goes up to
 * the caller.
 */
package com.renrerel.aigym.feature.sensors.ui

import com.renrerel.aigym.core.ble.SensorConnectionIssue
import com.renrerel.aigym.feature.sensors.RealSensorsFeature

internal suspend fun launchReconnectAdvisory(feature: RealSensorsFeature, issue: SensorConnectionIssue) {
    feature.reconnectIssue(issue)
}
