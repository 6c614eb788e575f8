/*
 * Opens one measurement session by id within a scope by delegating to the measurement store, which
 * receives the id exactly as given.
 */
package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementStore

internal suspend fun openMeasurementSession(
    measurementStore: MeasurementStore,
    scope: MeasurementScope,
    sessionId: String
) {
    measurementStore.openSession(
        scope,
        sessionId
    )
}
