/*
 * Hands the discard-last-set request for one program scope to the store, suspending until it
 * finishes.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.program.ProgramScope

private suspend fun discardLastSetRun4(store: DirectCalibrationStore, scope: ProgramScope) {
    // Return value, if any, is dropped.
    store.discardLastSet(scope)
}
