/*
 * Stops the capture for a program scope and reports the store's result to onAccepted only when it
 * is non-null. Otherwise it returns with no callback.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationCaptureStore
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationRead
import com.renrerel.aigym.feature.program.ProgramScope

internal class CaptureStopOnAccepted(
    private val captureStore: DirectCalibrationCaptureStore,
    private val scope: ProgramScope,
    private val onAccepted: (DirectCalibrationRead) -> Unit,
) {
    suspend operator fun invoke() {
        val accepted = captureStore.stop(scope)
        if (accepted != null) {
            onAccepted(accepted)
        }
    }
}
