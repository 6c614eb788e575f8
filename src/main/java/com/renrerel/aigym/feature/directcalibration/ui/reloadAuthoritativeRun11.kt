/*
 * Asks the store to reload authoritative calibration data for one program scope, suspending until
 * done.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.program.ProgramScope

private suspend fun reloadAuthoritativeRun11(store: DirectCalibrationStore, scope: ProgramScope) {
    // Return value, if any, is dropped.
    store.reloadAuthoritative(scope)
}
