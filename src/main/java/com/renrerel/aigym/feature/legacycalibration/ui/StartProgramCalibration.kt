/*
 * Starts a program-wide calibration for the scope through the store, supplying only the plate step
 * and no entered weight.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationScope
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStore
import java.math.BigDecimal

internal suspend fun startProgramCalibration(
    store: LegacyCalibrationStore,
    scope: LegacyCalibrationScope,
    plateStepKg: BigDecimal,
) {
    store.startProgram(scope, plateStepKg)
}
