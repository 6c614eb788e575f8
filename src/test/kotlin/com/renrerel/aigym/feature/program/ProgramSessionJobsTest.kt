package com.renrerel.aigym.feature.program

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Test

class ProgramSessionJobsTest : RealTrainingSteps() {
    /** From the Summary: calibrated, the program created; ends on its overview. */
    private fun programCreated() {
        readyToTrain()
        calibrated()
        press("Пройти калибровку")
        press("Настроить программу")
        press("Создать программу")
        // The program opens right after its creation; the Summary behind it reloads meanwhile.
        see("Тренировка 1 из 16", timeoutMillis = 20_000)
        idleFor(2_000)
        see("Тренировка 1 из 16")
    }

    /**
     * Presses [button] until [result] shows: a tap while the shell resolves the changed program
     * again does nothing, and the lifter taps again.
     */
    private fun pressUntil(button: String, result: String) {
        repeat(2) {
            press(button)
            if (runCatching { compose.waitUntil(10_000) { compose.onAllNodes(hasText(result)).fetchSemanticsNodes().isNotEmpty() } }.isSuccess) return
        }
        press(button)
        see(result)
    }

    /** On the next-set plan: waits until both sensors stream and the weight can be tapped to record. */
    private fun awaitRecording(weight: String): SemanticsNodeInteraction {
        val record = hasText(weight) and hasClickAction()
        streamWhile("the plan never offered recording", 30_000) { compose.onAllNodes(record).fetchSemanticsNodes().isEmpty() }
        return compose.onAllNodes(record)[0]
    }

    /** On the next-set plan: a tap on the weight records [reps]; ends when the set is sent. */
    private fun recordPlanSet(weight: String, reps: Int, speedMps: Double, lossPerRep: Double = 0.0) {
        awaitRecording(weight).performClick()
        streamUntil("Завершить подход")
        lift(reps, speedMps = speedMps, lossPerRep = lossPerRep)
        idleFor(1_000)
        tap("Завершить подход")
    }

    /** On the rest screen: starts the next set before the timer ends. */
    private fun startNextEarly() {
        streamUntil("Отдыхаем")
        tap("Начать раньше")
        tap("Начать")
    }

    @Test
    fun sessionRecordsAssessedSetsAndFinishesWithItsSummary() {
        programCreated()
        // 80 % of the entered 60 kg, to the 2.5 kg plate step.
        pressUntil("Начать тренировку", "Следующий подход")

        // The velocity falls past the session's cap at 47.5 kg: the next set goes down 5 %.
        recordPlanSet("47,5", reps = 4, speedMps = 0.6, lossPerRep = 0.12)
        streamUntil("Результат подхода 1", timeoutMillis = 30_000)
        see("Снизим вес")
        see("при границе 25,0%", substring = true)
        see("45 кг")
        tap("Следующий подход")
        // Meanwhile the plan changes on another device.
        backend.changeNextLoad(email, "50")
        startNextEarly()
        streamUntil("План обновлён")
        tap("Оставить прежний", substring = true)

        // Two reps are fewer than the target: the lifter chooses the next weight.
        recordPlanSet("45", reps = 2, speedMps = 0.8)
        streamUntil("Выберите вес\nсами", timeoutMillis = 30_000)
        tap("Указать другой вес")
        tap("\u2212")
        tap("Подтвердить выбор")
        startNextEarly()
        streamUntil("42,5")

        // The third set's weight set by hand.
        tapDescription("Ещё действия")
        tap("Изменить вес подхода")
        tap("Указать вес вручную")
        see("Рекомендация: 47,5 кг")
        tapDescription("Увеличить вес")
        see("50 кг")
        tap("Подтвердить вес")
        awaitRecording("50")

        tap("Завершить тренировку")
        see("Сделано 2 из 3")
        tap("Всё равно завершить")
        see("Тренировка завершена", timeoutMillis = 20_000)
        // The program moved on to its next session; reopening brings this one back.
        compose.waitUntil(10_000) { athlete().activeProgram?.current == 2 }
        // The summary is busy while the program advances; its menu opens after that.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Готово") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        tapDescription("Детали тренировки")
        tap("Переоткрыть после коррекции")
        see("Следующий подход", timeoutMillis = 20_000)
        check(athlete().activeProgram?.current == 1)
    }

    @Test
    fun programPausesResumesAndWarmsUpBeforeTheFirstSet() {
        programCreated()
        pressUntil("Поставить программу на паузу", "Программа на паузе")
        pressUntil("Снять с паузы", "ПРОГРАММА АКТИВНА")
        pressUntil("Начать тренировку", "Следующий подход")
        awaitRecording("47,5")

        tapDescription("Ещё действия")
        tap("Разминка")
        // The ladder's rungs, resolved against the plates: bar, then one plate a side.
        see("Рабочий вес — 47.5 кг", substring = true)
        see("30 кг")
        see("40 кг")
        tap("Только гриф")
        tap("Готово")
        streamUntil("Завершить подход")
        lift(3, speedMps = 1.0, lossPerRep = 0.0)
        idleFor(1_000)
        tap("Завершить подход")
        streamUntil("Пропустить разминку", timeoutMillis = 30_000)
        check(backend.edit { sets.count { it.fields["set_type"] == "WARMUP" } } == 1)
        tap("Пропустить разминку")

        // A lightened set, then an even one: the third set keeps the lightened weight, and no plan
        // change elsewhere is reported.
        recordPlanSet("47,5", reps = 4, speedMps = 0.6, lossPerRep = 0.12)
        streamUntil("Результат подхода 1", timeoutMillis = 30_000)
        see("45 кг")
        tap("Следующий подход")
        startNextEarly()
        recordPlanSet("45", reps = 4, speedMps = 0.6)
        streamUntil("Результат подхода 2", timeoutMillis = 30_000)
        see("в диапазоне")
        tap("Следующий подход")
        startNextEarly()
        awaitRecording("45")
        check(compose.onAllNodes(hasText("План обновлён")).fetchSemanticsNodes().isEmpty())
    }
}
