/*
 * Wraps cancelling the capture for one program scope as a suspend callable that forwards to the
 * bound capture store.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationCaptureStore
import com.renrerel.aigym.feature.program.ProgramScope

internal class CaptureCancel(
    private val captureStore: DirectCalibrationCaptureStore,
    private val scope: ProgramScope,
) {
    suspend operator fun invoke() {
        captureStore.cancel(scope)
    }
}
