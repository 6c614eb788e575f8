/*
 * Delegates recovery of a stopped capture failure to the capture feature.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature

internal suspend fun recoverStoppedFailure(feature: RealCaptureFeature) {
    feature.recoverStoppedFailure()
}
