package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.program.ProgramScope

/** The setup view's confirm tap: starts the session. */
suspend fun directSetupStart(
    store: DirectCalibrationStore,
    scope: ProgramScope,
) {
    // No validation happens here; any failure from start propagates to the caller.
    store.start(scope)
}
