/*
 * Forwards a session-list load for one scope to the measurement store.
 */
package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementStore

internal suspend fun loadMeasurementSessions(
    measurementStore: MeasurementStore,
    scope: MeasurementScope,
    loadMore: Boolean
) {
    // The loadMore flag is passed through unchanged; how it affects paging is decided inside
    // loadSessions.
    measurementStore.loadSessions(
        scope,
        loadMore
    )
}
