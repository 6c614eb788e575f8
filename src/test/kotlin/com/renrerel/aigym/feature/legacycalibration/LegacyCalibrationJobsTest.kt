package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.feature.program.RealTrainingSteps
import org.junit.Test

class LegacyCalibrationJobsTest : RealTrainingSteps() {
    @Test
    fun anActiveLegacyCalibrationOpensItsSteps() {
        readyToTrain(bind = false)
        backend.startLegacyCalibration("lifter@example.com", "100")
        // The Summary learns of the calibration when it loads again.
        tapDescription("Профиль")
        tapDescription("Сводка")
        press("Пройти калибровку")
        see("СТУПЕНИ")
        see("Отказных повторений не делаем")
    }
}
