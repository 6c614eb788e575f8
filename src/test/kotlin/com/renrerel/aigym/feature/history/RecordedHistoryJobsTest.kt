package com.renrerel.aigym.feature.history

import com.renrerel.aigym.feature.measurement.RealSetSteps
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test

class RecordedHistoryJobsTest : RealSetSteps() {
    @Test
    fun recordedWorkoutShowsInCalendarDetailSetAnalysisAndHistory() {
        readyToTrain()
        recordWorkoutSet()
        finishWorkout()
        val today = LocalDate.now()

        // The workout's summary and the Summary's strength card show the 1RM of the recorded set.
        val e1rm = backend.edit { weeklyStrength(users.single().athlete).getValue("current_kg").jsonPrimitive.content }
            .toBigDecimal().stripTrailingZeros().toPlainString()
        see("$e1rm кг")
        tapDescription("Сводка")
        see(e1rm.replace('.', ',') + " кг")

        // The calendar's day lists the workout; its detail, the set and the set's analysis.
        tapDescription("Календарь")
        see("Прогресс 1RM")
        tap(today.dayOfMonth.toString())
        see("Замер · макс. 62.5 кг")
        tap("Тренировка " + today.format(DateTimeFormatter.ofPattern("dd.MM")))
        see("Жим лёжа, " + today.format(DateTimeFormatter.ofPattern("d MMMM", Locale("ru"))))
        see("187.5 кг")
        see("Средняя скорость")
        see("лучший:", substring = true)
        tap("Анализ")
        see("Анализ подходов")
        tap("x3")
        see("АНАЛИЗ ПО ФАЗАМ")

        // The history under the 1RM progress lists it too.
        pressBack()
        pressBack()
        tap("Прогресс 1RM")
        see("История")
        see("1 подх. · 187.5 кг")
    }
}
