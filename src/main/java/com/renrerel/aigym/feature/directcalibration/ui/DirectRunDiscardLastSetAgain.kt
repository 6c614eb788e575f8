package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.program.ProgramScope

/** Second discard tap. Same domain call as the first discard. */
suspend fun directRunDiscardLastSetAgain(store: DirectCalibrationStore, scope: ProgramScope) {
    // Two taps mean two discardLastSet calls; the store decides what each removes.
    store.discardLastSet(scope)
}
