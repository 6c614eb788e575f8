/*
 * Asks the calibration store to retry the calibration for the given scope, adding no logic of its
 * own.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationScope
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStore

private suspend fun retryCalibration(
    store: LegacyCalibrationStore,
    scope: LegacyCalibrationScope,
) {
    store.retry(scope)
}
