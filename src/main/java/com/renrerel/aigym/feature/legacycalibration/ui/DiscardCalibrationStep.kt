/*
 * Removes one calibration step from a scope by passing its ordinal straight to the store, with no
 * range check here.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationScope
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStore

internal suspend fun discardCalibrationStep(
    store: LegacyCalibrationStore,
    scope: LegacyCalibrationScope,
    ordinal: Int,
) {
    store.discard(scope, ordinal)
}
