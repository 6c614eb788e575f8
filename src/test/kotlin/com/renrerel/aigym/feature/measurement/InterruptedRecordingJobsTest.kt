package com.renrerel.aigym.feature.measurement

import androidx.compose.ui.test.hasText
import org.junit.Test

class InterruptedRecordingJobsTest : RealSetSteps() {
    @Test
    fun interruptedRecordingIsOfferedToSaveOrDiscard() {
        readyToTrain()
        startWorkoutSet()
        lift(1)

        // The app goes away mid-set and starts again: the workouts offer the recording.
        compose.activityRule.scenario.recreate()
        tap("Начать тренировку")
        streamUntil("Прерванная запись")
        see("Запись была прервана", substring = true)
        see("Сохранить")
        // Deleting waits for the card's check to finish.
        streamTap("Удалить")
        streamWhile("the interrupted recording stayed") { compose.onAllNodes(hasText("Прерванная запись")).fetchSemanticsNodes().isNotEmpty() }
    }
}
