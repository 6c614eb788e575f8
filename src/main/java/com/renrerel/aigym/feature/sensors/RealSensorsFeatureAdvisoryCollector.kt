/*
 * Copies every advisory snapshot from the collected flow, null included, into the feature's
 * mutable advisory value, replacing the previous one.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.core.ble.SensorAdvisorySnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class RealSensorsFeatureAdvisoryCollector(
    private val feature: RealSensorsFeature,
) : FlowCollector<SensorAdvisorySnapshot?> {
    override suspend fun emit(value: SensorAdvisorySnapshot?) {
        feature.mutableAdvisory.value = value
    }
}
