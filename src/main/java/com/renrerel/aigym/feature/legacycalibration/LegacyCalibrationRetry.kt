/*
 * Enumerates two retry choices: repeat the same mutation, or refresh.
 */
package com.renrerel.aigym.feature.legacycalibration

internal enum class LegacyCalibrationRetry {
    SAME_MUTATION,
    REFRESH
}
