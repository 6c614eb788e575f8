/*
 * Behaves the same as CaptureRetryOnAccepted: it retries the capture for the bound scope and
 * forwards a non-null accepted read to onAccepted.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationCaptureStore
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationRead
import com.renrerel.aigym.feature.program.ProgramScope

internal class CaptureRetryOnAcceptedAlt(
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
