/*
 * Acknowledges an interruption on the capture feature, catching and discarding any exception it
 * throws.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature

internal suspend fun acknowledgeInterruption(
    real: RealCaptureFeature
) {
    runCatching {
        real.acknowledgeInterruption()
    }
}
