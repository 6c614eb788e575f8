/*
 * Lists the three display states a calibration step can take.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

enum class LegacyCalibrationStepAppearance {
  ACCEPTED,
  CURRENT,
  FUTURE,
}
