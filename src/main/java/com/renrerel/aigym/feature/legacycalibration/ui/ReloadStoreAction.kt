/*
 * Reloads by making the same store load call for the bound legacy scope as the initial load
 * action, so each invocation loads again.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationScope
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStore

internal class ReloadStoreAction(
  private val store: LegacyCalibrationStore,
  private val legacyScope: LegacyCalibrationScope,
) {
  suspend operator fun invoke() {
    store.load(legacyScope)
  }
}
