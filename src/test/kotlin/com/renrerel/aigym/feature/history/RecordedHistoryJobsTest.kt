package com.renrerel.aigym.feature.history

import com.renrerel.aigym.feature.measurement.RealSetSteps
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Test

class RecordedHistoryJobsTest : RealSetSteps() {
    @Test
    fun recordedWorkoutShowsInCalendarDetailSetAnalysisAndHistory() {
        account()
        signIn()
        bindSensors()
        pressBack()
        recordWorkoutSet()
        finishWorkout()
        val today = LocalDate.now()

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
