/*
 * Exposes a suspending helper that hands saving one scope's interrupted recording to the store.
 */
package com.renrerel.aigym.feature.measurement.ui

import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementStore

internal suspend fun saveInterruptedRecording(store: MeasurementStore, scope: MeasurementScope) = store.saveInterruptedRecording(scope)
