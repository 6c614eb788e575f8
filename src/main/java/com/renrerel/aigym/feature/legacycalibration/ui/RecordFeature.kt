/*
 * Starts recording for a program scope by giving the capture store a suspend provider for the
 * capture feature. The provider prefers the feature the store already holds for that scope. Only
 * when there is none and a sensors scope exists does it acquire one and publish it to the shared
 * Compose state.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import androidx.compose.runtime.MutableState

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationCaptureStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.sensors.SensorsScope

internal class RecordFeature(
  private val captureStore: LegacyCalibrationCaptureStore,
  private val scope: ProgramScope,
  private val sensorsScope: SensorsScope?,
  private val acquire: suspend (SensorsScope) -> RealCaptureFeature?,
  private val featureDelegate: MutableState<RealCaptureFeature?>,
) {
  suspend operator fun invoke() {
    captureStore.record(scope) {
      // Reuse the store's live feature; otherwise acquire one (no sensors scope yields null)
      // and remember it.
      captureStore.featureFor(scope) ?: sensorsScope?.let { sensors ->
        val startedFeature = acquire(sensors)
        // A null acquisition is written too, which clears any feature previously held in the
        // state.
        featureDelegate.value = startedFeature
        startedFeature
      }
    }
  }
}
