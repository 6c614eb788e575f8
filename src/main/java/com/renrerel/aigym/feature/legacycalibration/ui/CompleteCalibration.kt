/*
 * Asks the calibration store to mark the given calibration scope complete, passing the call
 * straight through.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationScope
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStore

private suspend fun completeCalibration(
    store: LegacyCalibrationStore,
    scope: LegacyCalibrationScope,
) {
    store.complete(scope)
}
