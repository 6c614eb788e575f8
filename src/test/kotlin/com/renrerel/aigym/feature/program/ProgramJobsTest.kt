/*
 * Runs the real app from calibration to program creation, raising the proposed weight by one step
 * to 62,5 kg and checking that the created program is shown with its goal, session count and
 * active state and is stored with that e1RM.
 */
package com.renrerel.aigym.feature.program

import org.junit.Test

class ProgramJobsTest : RealTrainingSteps() {
    @Test
    fun programIsCreatedAfterCalibrationAndShowsItsOverview() {
        readyToTrain(bind = false)
        calibrated()
        press("Пройти калибровку")
        see("Калибровка завершена")
        press("Настроить программу")
        see("Настроить программу")
        tapDescription("Увеличить вес")
        see("62,5 кг")
        press("Создать программу")
        see("СИЛА", timeoutMillis = 20_000)
        see("Тренировка 1 из 16")
        see("ПРОГРАММА АКТИВНА")
        // The backend keeps the value with a dot, 62.5, while the screen shows the comma form.
        check(athlete().activeProgram?.e1rmKg?.toPlainString() == "62.5")
    }
}
