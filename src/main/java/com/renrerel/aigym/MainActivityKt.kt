package com.renrerel.aigym

import com.renrerel.aigym.feature.directcalibration.DemoDirectCalibrationScenario

/**
 * Maps a scenario name to its demo scenario; matching is exact and case-sensitive, and any other
 * string returns null.
 */
private fun directCalibrationScenario(value: String): DemoDirectCalibrationScenario? {
    return when (value) {
        "ready" -> DemoDirectCalibrationScenario.READY
        "preview-error" -> DemoDirectCalibrationScenario.PREVIEW_ERROR
        "setup" -> DemoDirectCalibrationScenario.SETUP
        "resumed" -> DemoDirectCalibrationScenario.RESUMED
        "start-error" -> DemoDirectCalibrationScenario.START_ERROR
        "completed" -> DemoDirectCalibrationScenario.COMPLETED
        "rejected" -> DemoDirectCalibrationScenario.REJECTED
        else -> null
    }
}
