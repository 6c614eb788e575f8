/*
 * Picks how to recover from a Failed calibration state: an authoritative reload when refresh is
 * required, otherwise a plain retry.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationState
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.program.ProgramScope

private suspend fun refreshOrRetryFailedCalibration(
    current: DirectCalibrationState.Failed,
    store: DirectCalibrationStore,
    scope: ProgramScope,
) {
    // Exactly one store call runs for the scope, and the Failed value is only read.
    if (current.refreshRequired) store.reloadAuthoritative(scope) else store.retry(scope)
}
