/*
 * Holds one demo recording controller for the latest scope, all sharing one store. A session
 * change invalidates and discards the controller.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.measurement.DemoMeasurementBoundary
import com.renrerel.aigym.feature.measurement.DemoMeasurementRecordingController
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementStore

internal class DemoMeasurementRecordingCache(
    private val store: MeasurementStore,
) : ScopeInvalidator {
    private val controllers = mutableMapOf<MeasurementScope, DemoMeasurementRecordingController>()

    @Synchronized
    fun controllerFor(
        scope: MeasurementScope,
        boundary: () -> DemoMeasurementBoundary,
    ): DemoMeasurementRecordingController {
        // A controller for another scope is removed here without invalidate being called on it.
        controllers.keys.retainAll(setOf(scope))
        return controllers.getOrPut(scope) {
            // The boundary supplier is wrapped, so it runs only when the controller asks for it.
            DemoMeasurementRecordingController(
                store = store,
                boundaryForScope = { boundary() },
            )
        }
    }

    @Synchronized
    override fun invalidateForSessionGeneration(generation: Long) {
        // Each controller is invalidated before the map is cleared.
        controllers.values.forEach { it.invalidate() }
        controllers.clear()
    }
}
