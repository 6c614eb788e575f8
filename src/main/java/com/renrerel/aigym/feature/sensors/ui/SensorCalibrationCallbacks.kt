/*
 * Declares four calibration actions an implementer handles: calibrate, retry, continue, close.
 */
package com.renrerel.aigym.feature.sensors.ui

interface SensorCalibrationCallbacks {
    fun onCalibrate()

    fun onRetry()

    fun onContinue()

    fun onClose()
}
