/*
 * Applies one capture recovery to the live direct calibration store for a `ProgramScope`. A
 * captured run is applied locally first, and an authoritative reload follows only when
 * `applyCapturedRun` returns false. `RefreshManagement` reloads authoritative state without trying
 * an apply. `None` makes no store call at all.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationCaptureStore
import com.renrerel.aigym.feature.program.ProgramScope

internal class DirectCalibrationRecoveryApplier(private val composition: AppComposition) {
    suspend operator fun invoke(
        scope: ProgramScope,
        recovery: DirectCalibrationCaptureStore.Recovery,
    ) {
        when (recovery) {
            is DirectCalibrationCaptureStore.Recovery.Captured ->
                if (composition.directCalibrationStore.applyCapturedRun(scope, recovery.run)) {} else {
                    // The captured run could not be applied locally: reload authoritative state.
                    composition.directCalibrationStore.reloadAuthoritative(scope)
                }
            DirectCalibrationCaptureStore.Recovery.RefreshManagement ->
                composition.directCalibrationStore.reloadAuthoritative(scope)
            DirectCalibrationCaptureStore.Recovery.None -> Unit
        }
    }
}
