/*
 * Extension form of starting execution, where the receiver store starts with the capture feature.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.program.ProgramExecutionStore

internal suspend fun ProgramExecutionStore.startExecution(
    real: RealCaptureFeature
) {
    start(real)
}
