/*
 * Hands off to the store to load bench analysis for one set within the given measurement scope.
 */
package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementStore

internal suspend fun reloadBenchAnalysis(
    store: MeasurementStore,
    scope: MeasurementScope,
    setId: String
) {
    store.loadBenchAnalysis(scope, setId)
}
