/*
 * Reacts to capture session states by asking the store to check each Delivered state against the
 * expected scope and the capture feature. Any recovery other than None goes to the publish
 * callback along with that scope.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.program.ProgramScope
import kotlinx.coroutines.flow.FlowCollector

internal class WatchLockedCollector(
    private val store: DirectCalibrationCaptureStore,
    private val expected: ProgramScope,
    private val real: RealCaptureFeature,
    private val publish: suspend (
        ProgramScope,
        DirectCalibrationCaptureStore.Recovery,
    ) -> Unit,
) : FlowCollector<CaptureSessionState> {
    /**
     * Each delivered emission leads to at most one publish call, made after the store observation
     * finishes.
     */
    override suspend fun emit(value: CaptureSessionState) {
        if (value !is CaptureSessionState.Delivered) return
        // Only delivered captures are checked against the store; None is not published.
        val recovery = store.observe(expected, real)
        if (recovery != DirectCalibrationCaptureStore.Recovery.None) {
            publish(expected, recovery)
        }
    }
}
