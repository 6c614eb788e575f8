/*
 * Asks the store to retry the capture for the bound program scope. It passes a non-null accepted
 * read to onAccepted and drops a null result without a callback.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationCaptureStore
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationRead
import com.renrerel.aigym.feature.program.ProgramScope

internal class CaptureRetryOnAccepted(
    private val captureStore: DirectCalibrationCaptureStore,
    private val scope: ProgramScope,
    private val onAccepted: (DirectCalibrationRead) -> Unit,
) {
    suspend operator fun invoke() {
        val accepted = captureStore.retry(scope)
        if (accepted != null) {
            // Called inline, so the callback finishes before invoke returns.
            onAccepted(accepted)
        }
    }
}
