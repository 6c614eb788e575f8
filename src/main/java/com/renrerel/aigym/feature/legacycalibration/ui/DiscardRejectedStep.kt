/*
 * Discards the step that the on-screen rejected calibration state refers to, using that step's
 * ordinal.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationScope
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationState
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStore

internal suspend fun discardRejectedStep(
    store: LegacyCalibrationStore,
    scope: LegacyCalibrationScope,
    shown: LegacyCalibrationState,
) {
    // Precondition: shown must be Rejected, or the cast throws.
    store.discard(scope, (shown as LegacyCalibrationState.Rejected).step.ordinal)
}
