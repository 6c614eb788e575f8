/*
 * Routes one legacy capture outcome to the live legacy calibration store. A captured calibration
 * is applied, and `load` runs only when `applyCaptured` returns false. `RefreshManagement` always
 * calls `load`, and `None` makes no store call.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationCaptureStore
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationScope
import com.renrerel.aigym.feature.program.ProgramScope

/** Applies one captured outcome to the live legacy calibration store. */
internal class LegacyCalibrationRecoveryApplier(private val composition: AppComposition) {
    suspend operator fun invoke(scope: ProgramScope, outcome: LegacyCalibrationCaptureStore.Outcome) {
        // Wrapped once before the `when`, so every branch that touches the store uses the same
        // `LegacyCalibrationScope`.
        val legacyScope = LegacyCalibrationScope(scope)
        when (outcome) {
            is LegacyCalibrationCaptureStore.Outcome.Captured ->
                if (composition.legacyCalibrationStore.applyCaptured(legacyScope, outcome.calibration)) {} else {
                    // The captured calibration could not be applied: reload the store.
                    composition.legacyCalibrationStore.load(legacyScope)
                }
            LegacyCalibrationCaptureStore.Outcome.RefreshManagement ->
                composition.legacyCalibrationStore.load(legacyScope)
            LegacyCalibrationCaptureStore.Outcome.None -> Unit
        }
    }
}
