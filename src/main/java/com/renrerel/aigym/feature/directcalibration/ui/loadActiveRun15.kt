/*
 * Asks the store to load the active calibration for one program scope, suspending until done.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.program.ProgramScope

private suspend fun loadActiveRun15(store: DirectCalibrationStore, scope: ProgramScope) {
    // Return value, if any, is dropped.
    store.loadActive(scope)
}
