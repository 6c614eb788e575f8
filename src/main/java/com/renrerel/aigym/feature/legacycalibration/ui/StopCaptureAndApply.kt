/*
 * Stops the capture for the bound program scope and passes the store's resulting outcome to the
 * caller's handler, which runs only after stop returns.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationCaptureStore
import com.renrerel.aigym.feature.program.ProgramScope

internal class StopCaptureAndApply(
  private val applyOutcome: (LegacyCalibrationCaptureStore.Outcome) -> Unit,
  private val captureStore: LegacyCalibrationCaptureStore,
  private val scope: ProgramScope,
) {
  suspend operator fun invoke() {
    applyOutcome(captureStore.stop(scope))
  }
}
