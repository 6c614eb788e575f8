/*
 * Walks a legacy calibration through the UI, with the backend starting it for the account before
 * sign-in. The lifter records six steps at falling speeds, repeats step 2 once and completes. The
 * run ends at the first workout of the now active program.
 */
package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.feature.program.RealTrainingSteps
import org.junit.Test

class LegacyCalibrationJobsTest : RealTrainingSteps() {
    @Test
    fun legacyCalibrationRecordsSixStepsRepeatsOneAndStartsTheProgram() {
        // The server holds an active legacy calibration when the lifter signs in.
        account()
        backend.startLegacyCalibration(email, "110", goal = "STRENGTH")
        signIn()
        bindSensors()
        pressBack()
        press("Пройти калибровку")
        see("Отказных повторений не делаем")
        see("77,5")
        press("Начать")
        // After each accepted step the intro shows the progress and goes on with the next step.
        listOf(1.0, 0.9, 0.8, 0.7, 0.6, 0.5).forEachIndexed { index, speed ->
            streamUntil("Ступень ${index + 1} из 6")
            recordSet(2, speedMps = speed)
            // After step 2 is recorded, the last set is repeated and step 2 is recorded again at
            // the same speed.
            if (index == 1) {
                streamUntil("Повторить последний подход")
                press("Повторить последний подход")
                streamUntil("Ступень 2 из 6")
                recordSet(2, speedMps = speed)
            }
            // Steps 1 to 5 end on a prompt to continue with the next step, while step 6 goes on to
            // completion.
            if (index < 5) {
                streamUntil("Продолжить со ступени ${index + 2}")
                press("Продолжить со ступени ${index + 2}")
            }
        }
        streamUntil("Завершить калибровку")
        press("Завершить калибровку")
        streamUntil("К первой тренировке")
        check(athlete().legacyCalibrations.single().state == "COMPLETED")
        press("К первой тренировке")
        streamUntil("Тренировка 1 из 16")
        see("ПРОГРАММА АКТИВНА")
    }
}
