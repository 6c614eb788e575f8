package com.renrerel.aigym.feature.directcalibration.ui

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.program.ProgramScope

/**
 * The slot card's preview tap. `onPreviewDone` always runs once the preview call ends,
 * whether it succeeded or threw, so the button can leave its loading state.
 */
suspend fun directSetupPreview(
    store: DirectCalibrationStore,
    scope: ProgramScope,
    onPreviewDone: () -> Unit,
) {
    try {
        store.preview(scope)
    } finally {
        // finally also runs on coroutine cancellation, so onPreviewDone fires then too; exceptions
        // still propagate afterwards.
        onPreviewDone()
    }
}
