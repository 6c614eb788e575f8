package com.renrerel.aigym.feature.sensors.ui

/**
 * Demo states of the sensors screen and its calibration steps, as parseSensorsVisualState reads
 * them.
 */
enum class SensorsVisualState {
    SETUP,
    LOADING,
    ASSIGNMENT,
    ASSIGNMENT_EMPTY,
    READY,
    OFF,
    DENIED,
    LOST,
    FAILED,
    ADVISORY_IMU,
    ADVISORY_QUATERNION,
    ADVISORY_RATES,
    ADVISORY_CALIBRATION,
    ADVISORY_COMBINED,
    CALIBRATION_WARNING,
    CALIBRATION_WAITING,
    CALIBRATION_STILL,
    CALIBRATION_RUNNING,
    CALIBRATION_VERIFYING,
    CALIBRATION_SUCCESS,
    CALIBRATION_FAILURE,
    CALIBRATION_RIGHT_WARNING,
}
