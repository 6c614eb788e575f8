package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.program.ProgramScope

/** Restores the active session for the given scope. */
suspend fun directRunLoadActive(store: DirectCalibrationStore, scope: ProgramScope) {
    // Returns nothing, and a failure in loadActive propagates to the caller uncaught.
    store.loadActive(scope)
}
