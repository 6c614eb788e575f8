/*
 * Runs demo-mode Compose jobs through the AppJobTest helpers: a goal change that leads through
 * calibration into program creation, a program session taken from its plan through finish, reopen
 * and on to the next session, and the free-set screens reached from the quick set and from an
 * extra set after a finished session. Every test starts with enterDemo and checks each outcome by
 * waiting for text on screen.
 */
package com.renrerel.aigym.feature.program

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.renrerel.aigym.AppJobTest
import org.junit.Test

/** Demo training: direct calibration into program creation, a program session, the free set. */
class DemoTrainingJobsTest : AppJobTest() {
    /** Scrolls the calibration setup down to [text] (its buttons sit below the steps) and taps it. */
    private fun tapScrolled(text: String) {
        // Waiting first makes sure the target exists before its scrollable container is looked up
        // by that descendant text.
        waitForText(text)
        // The container is scrolled 2000 px down in one semantics action, and the wait that
        // follows lets layout settle so the tap lands on the moved button.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText(text)))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 2_000f) }
        compose.waitForIdle()
        tap(text)
    }

    @Test
    fun directCalibrationLeadsToProgramCreationAndOverview() {
        enterDemo()
        // A new goal drops the demo program, so training starts with the calibration.
        tapDescription("Профиль")
        tapDescription("Тренировка")
        tap("Цель")
        compose.onNode(hasTestTag("goal.option.HYPERTROPHY")).performClick()
        tap("Сохранить")
        tap("Сменить")
        tapDescription("Сводка")
        tap("Пройти калибровку")

        // Both steppers one step up: 20,5 kg and 5,5 kg.
        compose.onAllNodes(hasContentDescription("Увеличить вес"))[0].performClick()
        compose.onAllNodes(hasContentDescription("Увеличить вес"))[1].performClick()
        tapScrolled("Показать ступени")
        // The weights show with a decimal comma, as in 20,5 кг.
        waitForText("20,5 кг")
        waitForText("48 кг")
        tapScrolled("Начать калибровку")
        waitForText("Все ступени записаны")
        // After every step is recorded, the last set is undone and the calibration can still be
        // finished.
        tap("Отменить последний подход")
        tap("Завершить калибровку")
        waitForText("Калибровка завершена")
        tap("Настроить программу")
        tapDescription("Увеличить вес")
        tap("Создать программу")
        waitForText("Тренировка 1 из 16")
        waitForText("Неделя 1 · блок 80% · 3 рабочих подхода")
    }

    @Test
    fun programSessionRunsFromPlanToSummaryAndNextSession() {
        enterDemo()
        waitForText("нагрузка 80%", substring = true)
        tap("Открыть программу")
        waitForText("Неделя 1 · блок 80% · 3 рабочих подхода")
        // The program is paused and resumed before the session is started.
        tap("Поставить программу на паузу")
        tap("Снять с паузы")
        tap("Начать тренировку")
        waitForText("Следующий подход")

        tapDescription("Ещё действия")
        tap("Изменить вес подхода")
        waitForText("Расчётный максимум: 100 кг")
        tap("Указать вес вручную")
        tapDescription("Увеличить вес")
        waitForText("82,5 кг")
        tap("Подтвердить вес")
        waitForText("82,5")

        tap("Завершить тренировку")
        // This confirmation is needed to finish a session that is not complete.
        tap("Всё равно завершить")
        waitForText("Тренировка завершена")
        tapDescription("Детали тренировки")
        // Reopening the finished session goes back to its set screen, so it can be finished a
        // second time and closed with Готово.
        tap("Переоткрыть после коррекции")
        waitForText("Следующий подход")
        tap("Завершить тренировку")
        tap("Всё равно завершить")
        tap("Готово")
        // Finishing advanced the program to its next session.
        waitForText("Занятие 2 из 16")
    }

    @Test
    fun quickSetAndProgramExtraSetOpenTheDemoFreeSet() {
        enterDemo()
        tap("Быстрый подход")
        waitForText("БЫСТРЫЙ ПОДХОД")
        // The weight field takes focus as its editor opens, so the keypad shows.
        tap("60")
        waitForText("Вес, кг")
        compose.onNode(hasSetTextAction()).assertIsFocused()
        tap("Отмена")
        tap("Закрыть")

        tap("Открыть программу")
        tap("Начать тренировку")
        tap("Завершить тренировку")
        tap("Всё равно завершить")
        tapDescription("Детали тренировки")
        // An extra set after the finished session opens the free set, labelled as over plan.
        tap("Ещё подход")
        waitForText("СВЕРХ ПЛАНА · ПОДХОД 1")
        waitForText("122.5")
    }
}
