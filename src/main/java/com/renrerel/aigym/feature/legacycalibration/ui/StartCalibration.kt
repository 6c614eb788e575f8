/*
 * Starts a calibration from the entered weight and plate step, clearing the caller's restart flag
 * only when the store reports success.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import androidx.compose.runtime.MutableState
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationScope
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStore
import java.math.BigDecimal

internal suspend fun startCalibration(
    store: LegacyCalibrationStore,
    scope: LegacyCalibrationScope,
    entered: BigDecimal,
    plateStepKg: BigDecimal,
    restartRequested: MutableState<Boolean>,
) {
    // A false result leaves restartRequested as it was.
    if (store.start(scope, entered, plateStepKg)) {
        restartRequested.value = false
    }
}
