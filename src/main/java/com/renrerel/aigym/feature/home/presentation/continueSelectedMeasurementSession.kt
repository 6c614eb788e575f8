/*
 * Delegates to the measurement store to continue the currently selected session for the given
 * scope, suspending until it returns.
 */
package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementStore

internal suspend fun continueSelectedMeasurementSession(
    measurementStore: MeasurementStore,
    scope: MeasurementScope
) {
    measurementStore.continueSelectedSession(scope)
}
