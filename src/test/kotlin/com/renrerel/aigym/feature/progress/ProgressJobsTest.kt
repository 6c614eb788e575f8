/*
 * Drives the app in demo mode through the 1RM progress screen: switching and paging the chart's
 * periods, loading more history and opening a workout, and a rep-max check that demo does not
 * record. Each test starts from openProgress. Chart nodes are found by test tag or content
 * description and polled for up to 10 seconds, because the period controls and chart summaries are
 * checked through those rather than through visible text.
 */
package com.renrerel.aigym.feature.progress

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.renrerel.aigym.AppJobTest
import java.time.ZonedDateTime
import kotlin.math.abs
import org.junit.Test

class ProgressJobsTest : AppJobTest() {
    private fun openProgress() {
        enterDemo()
        tapDescription("Календарь")
        tap("Прогресс 1RM")
        waitForText("1RM")
    }

    /**
     * Waits for a node with the tag, clicks the first one, then idles so the next query sees the
     * period it moved to.
     */
    private fun tapTag(tag: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasTestTag(tag))[0].performClick()
        compose.waitForIdle()
    }

    private fun waitForDescription(description: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun progressChartByPeriodsAndEstimatesSheet() {
        openProgress()
        tapDescription("Период: Неделя")
        waitForDescription("Прогресс 1RM за неделю: нет данных")
        tapTag("history.progress.previous_period")
        // The week now on screen is one week before today, and the month count below is taken from
        // it.
        val shown = ZonedDateTime.now().minusWeeks(1)

        // The demo estimates are in October 2026: step the month there from the shown one.
        tapDescription("Период: Месяц")
        // Distance in months from the shown month to October 2026: for March 2027, 2027*12+3 −
        // (2026*12+10) = 5, so five taps back; for January 2026 the result is −9, so nine taps
        // forward.
        val months = shown.year * 12 + shown.monthValue - (2026 * 12 + 10)
        repeat(abs(months)) {
            tapTag(if (months > 0) "history.progress.previous_period" else "history.progress.next_period")
        }
        waitForText("октябрь, 2026")
        waitForDescription("Прогресс 1RM за месяц: от 82.5 до 87.5 кг")
        waitForText("85 кг")

        tapDescription("Период: Год")
        waitForText("2026")
        waitForDescription("Прогресс 1RM за год: от 82.5 до 87.5 кг")
        // The year after 2026 holds no demo estimates, so its summary reads that there is no data.
        tapTag("history.progress.next_period")
        waitForText("2027")
        waitForDescription("Прогресс 1RM за год: нет данных")

        tapDescription("Меню 1RM")
        tap("Показать оценки 1ПМ")
        waitForText("ИСТОРИЯ ОЦЕНОК")
        waitForText("3 повт. с 80 кг")
    }

    @Test
    fun historyListLoadsMoreAndOpensWorkout() {
        openProgress()
        // Below the fold: the button's click action, as a scroll and a tap would reach it.
        waitForText("Показать ещё").performSemanticsAction(SemanticsActions.OnClick)
        // The button disappears once the rest of the history has loaded, so the test waits for it
        // to be gone.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Показать ещё")).fetchSemanticsNodes().isEmpty() }
        waitForText("Ожидает отправки")

        tap("3 подх. · 1050 кг")
        waitForText("Средняя скорость")
        waitForText("м/с")
        waitForText("лучший: 0,62 м/с · потеря: 16 %")
    }

    @Test
    fun demoRepMaxCheckRecordsNoAttempt() {
        openProgress()
        tapDescription("Меню 1RM")
        tap("Сделать проверку 1ПМ")
        waitForText("До 5 повторений в подходе")
        tap("Начать запись")
        waitForText("Демо не записывает попытку. Подключите реальные датчики для записи.")
    }
}
