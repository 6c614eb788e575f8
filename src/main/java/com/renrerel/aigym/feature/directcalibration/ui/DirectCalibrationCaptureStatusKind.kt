/*
 * Five constants that classify capture status for the direct calibration UI.
 */
package com.renrerel.aigym.feature.directcalibration.ui

enum class DirectCalibrationCaptureStatusKind {
    SAVING,
    RECOVERING,
    PENDING,
    ERROR,
    TERMINAL,
}
