package com.renrerel.aigym.feature.measurement

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import com.renrerel.aigym.AppJobTest
import org.junit.Test

/** Demo workout from the Summary menu: a simulated set, its result and the finished workout; sensors. */
class DemoMeasurementJobsTest : AppJobTest() {
    private fun openMenuEntry(tag: String) {
        tapDescription("Разделы")
        compose.onNode(hasTestTag(tag)).performClick()
        compose.waitForIdle()
    }

    @Test
    fun workoutRecordsSimulatedSetShowsResultAndFinishes() {
        enterDemo()
        openMenuEntry("summary.menu.training")
        tap("Новая тренировка")
        tap("Жим лёжа")
        tapDescription("Выбор веса")
        tap("+")
        waitForText("62.5")
        tap("Начать подход")
        // The live recording dashboard of the demo controller.
        waitForText("Повторы")
        tap("Завершить подход")
        waitForText("Результат подхода 1")
        // The bench analysis of the simulated set gives the feedback.
        waitForText("Тестовые данные интерфейса.")
        tap("Анализ подхода")
        waitForText("АНАЛИЗ ПО ФАЗАМ")
        waitForText("Фазы подъёма не измерены на этой записи")
        tapDescription("Назад")
        tapDescription("Назад")
        // Back from the result leads to the next set; the workout is finished from its weight step.
        tapDescription("Выбор веса")
        tap("Завершить тренировку")
        waitForText("Тренировка завершена")
    }

    @Test
    fun sensorsOpenFromTheMenu() {
        enterDemo()
        openMenuEntry("summary.menu.sensors")
        waitForText("WT901-DEMO-VISUAL-LEFT-0001")
        waitForText("WT901-DEMO-VISUAL-RIGHT-0002")
    }
}
