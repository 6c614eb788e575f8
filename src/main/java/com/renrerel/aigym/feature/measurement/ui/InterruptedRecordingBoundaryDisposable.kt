/*
 * Links a Compose disposable effect to the store's interrupted-recording boundary, so that
 * disposing the effect detaches that boundary for its scope.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.runtime.DisposableEffectResult

import com.renrerel.aigym.feature.measurement.MeasurementInterruptedRecordingBoundary
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementStore

internal class InterruptedRecordingBoundaryDisposable(
    private val store: MeasurementStore,
    private val scope: MeasurementScope,
    private val recoveryBoundary: MeasurementInterruptedRecordingBoundary,
) : DisposableEffectResult {
    /**
     * Detaching uses the same store, scope and boundary given at construction.
     */
    override fun dispose() = store.detachInterruptedRecordingBoundary(scope, recoveryBoundary)
}
