/*
 * Drives direct calibration end to end through the UI on a ready training setup. It raises the
 * weight twice, checks the sixth step's load in the step preview, and records six steps with
 * falling bar speeds. It then discards the last set, records it again and completes, and finally
 * checks that the server holds exactly one completed run.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.feature.program.RealTrainingSteps
import org.junit.Test

class DirectCalibrationJobsTest : RealTrainingSteps() {
    @Test
    fun directCalibrationRecordsSixStepsDiscardsTheLastAndCompletes() {
        readyToTrain()
        press("Пройти калибровку")
        tapDescription("Увеличить вес")
        tapDescription("Увеличить вес")
        press("Показать ступени")
        see("Ступень 6")
        see("46 кг")
        press("Начать калибровку")
        // Heavier steps go up slower, so the server's load-velocity line falls.
        listOf(1.0, 0.9, 0.8, 0.7, 0.6, 0.5).forEachIndexed { index, speed ->
            see("СТУПЕНЬ ${index + 1} ИЗ 6", timeoutMillis = 20_000)
            recordSet(2, speedMps = speed)
        }
        see("Все ступени записаны", timeoutMillis = 20_000)
        // Discarding reopens only step 6, so the loop's last speed is recorded again before
        // completing.
        press("Отменить последний подход")
        see("СТУПЕНЬ 6 ИЗ 6", timeoutMillis = 20_000)
        recordSet(2, speedMps = 0.5)
        see("Все ступени записаны", timeoutMillis = 20_000)
        press("Завершить калибровку")
        see("Калибровка завершена")
        check(athlete().directRuns.single().state == "COMPLETED")
    }
}
