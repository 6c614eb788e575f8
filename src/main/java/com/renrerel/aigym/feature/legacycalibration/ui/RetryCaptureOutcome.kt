/*
 * Retries a capture for a program scope, then passes the store's outcome to applyOutcome once the
 * suspending retry returns.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationCaptureStore
import com.renrerel.aigym.feature.program.ProgramScope

internal suspend fun retryCaptureOutcome(
    applyOutcome: (LegacyCalibrationCaptureStore.Outcome) -> Unit,
    captureStore: LegacyCalibrationCaptureStore,
    scope: ProgramScope,
) {
    applyOutcome(captureStore.retry(scope))
}
