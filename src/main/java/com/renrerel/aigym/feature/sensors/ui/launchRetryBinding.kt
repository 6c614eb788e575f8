/*
 * Suspends on the feature's binding retry; failures reach the caller unhandled.
 */
package com.renrerel.aigym.feature.sensors.ui

import com.renrerel.aigym.feature.sensors.RealSensorsFeature

internal suspend fun launchRetryBinding(feature: RealSensorsFeature) {
    feature.retryBinding()
}
