/*
 * A suspend function object that, when invoked with a feature, calls its swap method.
 */
package com.renrerel.aigym.feature.sensors.ui

import com.renrerel.aigym.feature.sensors.RealSensorsFeature

internal class OnSwapSides : suspend (RealSensorsFeature) -> Unit {
    override suspend operator fun invoke(feature: RealSensorsFeature) {
        feature.swap()
    }
}
