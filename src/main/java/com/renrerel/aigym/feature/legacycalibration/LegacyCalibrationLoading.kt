/*
 * Enumerates five distinct loading states, covering calibration and program work.
 */
package com.renrerel.aigym.feature.legacycalibration

internal enum class LegacyCalibrationLoading {
    CALIBRATION,
    STARTING,
    DISCARDING,
    COMPLETING,
    PROGRAM
}
