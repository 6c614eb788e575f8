/*
 * Starts recording for a program scope by handing the store a lambda that resolves the capture
 * feature through CaptureFeatureAcquire.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import androidx.compose.runtime.MutableState

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationCaptureStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.sensors.SensorsScope

internal class CaptureRecord(
    private val captureStore: DirectCalibrationCaptureStore,
    private val scope: ProgramScope,
    private val sensorsScope: SensorsScope?,
    private val acquire: suspend (SensorsScope) -> RealCaptureFeature?,
    private val featureState: MutableState<RealCaptureFeature?>,
) {
    suspend operator fun invoke() {
        // A new CaptureFeatureAcquire is built on each invocation of this lambda, so it checks the
        // store's feature at that moment.
        captureStore.record(scope) {
            CaptureFeatureAcquire(captureStore, scope, sensorsScope, acquire, featureState).invoke()
        }
    }
}
