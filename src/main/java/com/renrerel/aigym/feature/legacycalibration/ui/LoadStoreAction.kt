/*
 * Binds a calibration store to one legacy scope, so invoking this object with no arguments
 * suspends while that scope loads.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationScope
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStore

internal class LoadStoreAction(
  private val store: LegacyCalibrationStore,
  private val legacyScope: LegacyCalibrationScope,
) {
  suspend operator fun invoke() {
    store.load(legacyScope)
  }
}
