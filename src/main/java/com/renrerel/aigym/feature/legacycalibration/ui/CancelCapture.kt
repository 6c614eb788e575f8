/*
 * Binds a capture store and program scope once, so callers cancel that scope's capture by invoking
 * this object with no arguments.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationCaptureStore
import com.renrerel.aigym.feature.program.ProgramScope

internal class CancelCapture(
  private val captureStore: LegacyCalibrationCaptureStore,
  private val scope: ProgramScope,
) {
  // The cancel result is not used here.
  suspend operator fun invoke() {
    captureStore.cancel(scope)
  }
}
