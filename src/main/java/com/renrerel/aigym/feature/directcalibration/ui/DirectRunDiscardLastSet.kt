package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.program.ProgramScope

/** First discard tap: discards the last logged set. */
suspend fun directRunDiscardLastSet(store: DirectCalibrationStore, scope: ProgramScope) {
    // Each tap makes exactly one discardLastSet call, with no guard against repeats.
    store.discardLastSet(scope)
}
