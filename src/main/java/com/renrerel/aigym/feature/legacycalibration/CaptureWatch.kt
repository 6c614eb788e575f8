/*
 * Collects a capture feature's state flow for one program scope. watch suspends while collecting,
 * and each emission goes to a CaptureStateCollector that is bound to this store, scope and publish
 * callback.
 */
package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.program.ProgramScope

internal class CaptureWatch(
    private val feature: RealCaptureFeature,
    private val store: LegacyCalibrationCaptureStore,
    private val scope: ProgramScope,
    private val publish: suspend (ProgramScope, LegacyCalibrationCaptureStore.Outcome) -> Unit,
) {
    suspend fun watch() {
        feature.state.collect(CaptureStateCollector(store, scope, feature, publish))
    }
}
