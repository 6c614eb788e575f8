/*
 * Cancels the running program execution through the store, handing it the capture feature.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.program.ProgramExecutionStore

internal suspend fun cancelExecution(
    store: ProgramExecutionStore,
    feature: RealCaptureFeature,
) {
    store.cancel(feature)
}
