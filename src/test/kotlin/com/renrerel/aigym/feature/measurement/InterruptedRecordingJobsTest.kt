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
        // A tap while the route checks the recordings again is dropped; the lifter taps again.
        val card = hasText("Прерванная запись")
        repeat(2) {
            streamTap("Удалить")
            if (runCatching { streamWhile("the card stayed", 5_000) { compose.onAllNodes(card).fetchSemanticsNodes().isNotEmpty() } }.isSuccess) return
        }
        streamTap("Удалить")
        streamWhile("the interrupted recording stayed") { compose.onAllNodes(card).fetchSemanticsNodes().isNotEmpty() }
    }
}
