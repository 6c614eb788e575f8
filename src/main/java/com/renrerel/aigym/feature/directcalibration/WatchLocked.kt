/*
 * Collects the capture feature's state flow and hands each emission to a WatchLockedCollector
 * bound to one store and one expected scope. It stays suspended for as long as that collection
 * runs.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.program.ProgramScope

internal suspend fun watchLocked(
    real: RealCaptureFeature,
    store: DirectCalibrationCaptureStore,
    expected: ProgramScope,
    publish: suspend (
        ProgramScope,
        DirectCalibrationCaptureStore.Recovery,
    ) -> Unit,
) {
    real.state.collect(
        WatchLockedCollector(
            store = store,
            expected = expected,
            real = real,
            publish = publish,
        ),
    )
}
