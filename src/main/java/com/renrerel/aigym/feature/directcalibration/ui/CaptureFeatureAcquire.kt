/*
 * Resolves the capture feature for a program scope as a suspend callable. A feature the store
 * already holds wins. A null sensors scope yields null. Only a freshly acquired result is
 * published to the Compose state.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import androidx.compose.runtime.MutableState

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationCaptureStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.sensors.SensorsScope

internal class CaptureFeatureAcquire(
    private val captureStore: DirectCalibrationCaptureStore,
    private val scope: ProgramScope,
    private val sensorsScope: SensorsScope?,
    private val acquire: suspend (SensorsScope) -> RealCaptureFeature?,
    private val featureState: MutableState<RealCaptureFeature?>,
) {
    suspend operator fun invoke(): RealCaptureFeature? {
        // Reuse the feature the store already holds; otherwise acquire one from the sensors scope.
        captureStore.featureFor(scope)?.let { return it }
        val activeScope = sensorsScope ?: return null
        val startedFeature = acquire.invoke(activeScope)
        // Written even when acquire returns null, so a failed acquisition clears the state.
        featureState.value = startedFeature
        return startedFeature
    }
}
