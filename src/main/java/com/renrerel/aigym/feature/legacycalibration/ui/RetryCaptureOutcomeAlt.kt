/*
 * Same flow as retryCaptureOutcome: the capture store retries for the program scope and
 * applyOutcome receives the returned outcome.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationCaptureStore
import com.renrerel.aigym.feature.program.ProgramScope

internal suspend fun retryCaptureOutcomeAlt(
    applyOutcome: (LegacyCalibrationCaptureStore.Outcome) -> Unit,
    captureStore: LegacyCalibrationCaptureStore,
    scope: ProgramScope,
) {
    applyOutcome(captureStore.retry(scope))
}
