package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.feature.program.RealTrainingSteps
import org.junit.Test

class LegacyCalibrationJobsTest : RealTrainingSteps() {
    @Test
    fun anActiveLegacyCalibrationOpensItsSteps() {
        // The server holds an active legacy calibration when the lifter signs in.
        account()
        backend.startLegacyCalibration(email, "100")
        signIn()
        press("Пройти калибровку")
        see("СТУПЕНИ")
        see("Отказных повторений не делаем")
    }
}
