package com.renrerel.aigym.feature.program

import org.junit.Test

class ProgramSessionJobsTest : RealTrainingSteps() {
    @Test
    fun sessionStartsWithItsNextSetPlan() {
        readyToTrain()
        calibrated()
        press("Пройти калибровку")
        press("Настроить программу")
        press("Создать программу")
        press("Открыть программу")
        press("Начать тренировку")
        // 80 % of the entered 60 kg, to the 2.5 kg plate step.
        see("Следующий подход", timeoutMillis = 20_000)
        see("47,5")
    }
}
