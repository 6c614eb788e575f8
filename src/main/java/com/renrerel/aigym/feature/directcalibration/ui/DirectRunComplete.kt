/*
 * Finishes a direct calibration run by passing the program scope to the store's complete call.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.program.ProgramScope

suspend fun directRunComplete(store: DirectCalibrationStore, scope: ProgramScope) {
    // Exceptions thrown by complete reach the caller uncaught.
    store.complete(scope)
}
