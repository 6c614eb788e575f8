/*
 * Turns capture-state emissions into published calibration outcomes. Only Delivered states matter:
 * each one makes the store observe the expected scope against the real capture feature, and any
 * outcome other than None is published for that scope.
 */
package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.program.ProgramScope
import kotlinx.coroutines.flow.FlowCollector

internal class CaptureStateCollector(
    private val store: LegacyCalibrationCaptureStore,
    private val expected: ProgramScope,
    private val real: RealCaptureFeature,
    private val publish: suspend (ProgramScope, LegacyCalibrationCaptureStore.Outcome) -> Unit,
) : FlowCollector<CaptureSessionState> {
    override suspend fun emit(value: CaptureSessionState) {
        // Other session states return here without touching the store.
        if (value !is CaptureSessionState.Delivered) return
        val outcome = store.observe(expected, real)
        // None means there is nothing to report, so publish is skipped.
        if (outcome != LegacyCalibrationCaptureStore.Outcome.None) publish(expected, outcome)
    }
}
