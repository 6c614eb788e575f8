/*
 * Keeps at most one demo measurement boundary, for the most recently requested scope, and drops it
 * when the session generation changes.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.measurement.DemoMeasurementBoundary
import com.renrerel.aigym.feature.measurement.MeasurementScope

/**
 * Both methods synchronize on this instance, so the map is not read and changed at once.
 */
internal class DemoMeasurementBoundaryCache : ScopeInvalidator {
    private val boundaries = mutableMapOf<MeasurementScope, DemoMeasurementBoundary>()

    @Synchronized
    fun boundaryFor(
        scope: MeasurementScope,
        visualFixtures: Boolean,
        readAsset: (String) -> String,
    ): DemoMeasurementBoundary {
        // Only the boundary for the current scope is kept; any other scope is dropped.
        boundaries.keys.retainAll(setOf(scope))
        // Requesting asset "x" reads "demo/x.json".
        return boundaries.getOrPut(scope) {
            DemoMeasurementBoundary(
                scope = scope,
                readAsset = { name -> readAsset("demo/$name.json") },
                visualFixtures = visualFixtures,
            )
        }
    }

    @Synchronized
    override fun invalidateForSessionGeneration(generation: Long) {
        // The generation value is not checked; any call empties the cache.
        boundaries.clear()
    }
}
