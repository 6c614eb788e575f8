/*
 * Publishes the latest sensor advisory snapshot, or null, as a StateFlow.
 */
package com.renrerel.aigym.core.ble

import kotlinx.coroutines.flow.StateFlow

interface SensorHealthObservationSource {
    val sensorAdvisory: StateFlow<SensorAdvisorySnapshot?>
}
