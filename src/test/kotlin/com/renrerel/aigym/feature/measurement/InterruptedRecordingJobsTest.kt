package com.renrerel.aigym.feature.measurement

import androidx.compose.ui.test.hasText
import org.junit.Test

class InterruptedRecordingJobsTest : RealSetSteps() {
    @Test
    fun interruptedRecordingIsOfferedToSaveOrDiscard() {
        account()
        signIn()
        bindSensors()
        pressBack()
        newWorkout()
        tap("Жим лёжа")
        streamUntil("Подключён", count = 2)
        tap("Выбор веса")
        sensors.idleFor(3_000)
        tap("Начать подход")
        streamUntil("Завершить подход")
        lift(1)

        // The app goes away mid-set and starts again: the workouts offer the recording.
        compose.activityRule.scenario.recreate()
        tap("Начать тренировку")
        streamUntil("Прерванная запись")
        see("Запись была прервана", substring = true)
        see("Сохранить")
        tap("Удалить")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Прерванная запись")).fetchSemanticsNodes().isEmpty() }
    }
}
