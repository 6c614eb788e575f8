/*
 * Suspends while collecting the health source's advisory flow, copying each snapshot into the
 * feature until collection ends or is cancelled.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.core.ble.SensorHealthObservationSource

internal suspend fun collectSensorAdvisory(
    health: SensorHealthObservationSource,
    feature: RealSensorsFeature,
) {
    health.sensorAdvisory.collect(
        RealSensorsFeatureAdvisoryCollector(feature),
    )
}
