/*
 * Stops program execution by handing the capture feature to the execution store.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.program.ProgramExecutionStore

internal suspend fun stopExecution(
    executionStore: ProgramExecutionStore,
    real: RealCaptureFeature
) {
    executionStore.stop(real)
}
