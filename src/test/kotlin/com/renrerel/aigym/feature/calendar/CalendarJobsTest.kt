/*
 * Walks the demo calendar from the year view to October 2026 and steps a month forward and back.
 * It then opens a day's bench press workout, its analysis by phases, and one rep's error
 * breakdown, waiting for each screen's text before the next tap.
 */
package com.renrerel.aigym.feature.calendar

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.renrerel.aigym.AppJobTest
import java.time.LocalDate
import kotlin.math.abs
import org.junit.Test

class CalendarJobsTest : AppJobTest() {
    @Test
    fun demoCalendarOpensWorkoutAnalysisAndMovement() {
        enterDemo()
        tapDescription("Календарь")
        val today = LocalDate.now()
        waitForText("Год")
        tap("Год")
        waitForText(today.year.toString())
        // The demo workouts are in October 2026: step the year there from whatever year it is now.
        val years = today.year - 2026
        // A positive difference means the current year is after 2026, so it steps back; abs gives
        // the number of taps, which is zero in 2026.
        repeat(abs(years)) { tapDescription(if (years > 0) "Предыдущий период" else "Следующий период") }
        waitForText("2026")

        tap("Октябрь")
        waitForText("Октябрь, 2026")
        tapDescription("Следующий период")
        waitForText("Ноябрь, 2026")
        tapDescription("Предыдущий период")
        waitForText("Октябрь, 2026")

        tap("3")
        waitForText("Суббота, 3 октября")
        tap("Жим лёжа")
        waitForText("Средняя скорость")
        waitForText("65 кг")

        tap("Анализ")
        tap("65 кг")
        waitForText("АНАЛИЗ ПО ФАЗАМ")
        waitForText("Оставьте вес")
        // Clicks the first clickable node next to that label, scrolled into view first so the
        // click lands.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("С груди")))[0].performScrollTo().performClick()
        waitForText("Разбор ошибки")
        waitForText("Повтор 1")
    }
}
