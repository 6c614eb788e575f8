package com.renrerel.aigym.feature.program

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import com.renrerel.aigym.feature.measurement.RealSetSteps
import com.renrerel.aigym.stubs.backend.Athlete
import com.renrerel.aigym.stubs.backend.CalResult
import com.renrerel.aigym.stubs.backend.CalStep
import com.renrerel.aigym.stubs.backend.DirectRun
import com.renrerel.aigym.stubs.backend.StubAnalysis
import com.renrerel.aigym.stubs.backend.uuid
import java.math.BigDecimal

/** Steps of the real-mode training jobs: the account with its goal, a calibration, recorded sets. */
abstract class RealTrainingSteps : RealSetSteps(goal = "STRENGTH") {
    protected fun athlete(): Athlete = backend.edit { users.single().athlete }

    /**
     * A direct calibration the athlete completed, as the server holds it: six eligible steps from
     * 40 kg by 10 kg, slower as they get heavier, and the load-velocity line through them.
     */
    protected fun calibrated() = backend.edit {
        val athlete = users.single().athlete
        val steps = (1..6).map { CalStep(it, BigDecimal(30 + it * 10), 1, 2, 3) }
        steps.forEach { step ->
            step.state = "ELIGIBLE"
            step.setId = uuid()
            step.mcvMps = 1.3 - step.loadKg.toDouble() / 100
        }
        athlete.line = StubAnalysis.line(steps.map { it.loadKg.toDouble() to it.mcvMps!! })
        athlete.lineE1rm = StubAnalysis.e1rmFromLine(athlete.line!!)
        athlete.lineUpdatedAt = now()
        athlete.lineObservations = 6
        athlete.directRuns += DirectRun(uuid(), athlete.goal!!, BigDecimal(40), BigDecimal(10), steps).apply {
            state = "COMPLETED"
            revision = 8
            result = CalResult(StubAnalysis.kg(athlete.lineE1rm!!), steps.map { it.setId!! })
        }
    }

    /** Taps [text] through its click action, which reaches it also below a scrolling column's fold. */
    protected fun press(text: String, substring: Boolean = false) {
        see(text, substring).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun awaitSensors(millis: Long): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!(sensors.left.connected && sensors.right.connected) && System.currentTimeMillis() < end) idleFor(200)
        return sensors.left.connected && sensors.right.connected
    }

    /** One recorded set: [reps] repetitions on the bar, then "Завершить подход". */
    protected fun recordSet(reps: Int, speedMps: Double = 0.6, lossPerRep: Double = 0.0) {
        // The bound pair wakes for the training route; after a set it sleeps until "Открыть датчики".
        if (!awaitSensors(10_000)) {
            press("Открыть датчики")
            check(awaitSensors(15_000)) { "sensors not connected" }
            compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        // Under load the streams may not count as ready yet: the screen says so, and the lifter
        // goes back and starts again.
        for (attempt in 1..3) {
            idleFor(2_000)
            press("Начать запись")
            compose.waitUntil(10_000) { shows("Завершить подход") || shows(NOT_READY) }
            if (shows("Завершить подход")) break
            check(attempt < 3) { NOT_READY }
            tapDescription("Вернуться к подготовке")
        }
        sensors.startReps(reps, speedMps = speedMps, lossPerRep = lossPerRep)
        compose.waitUntil(30_000) { !sensors.moving }
        idleFor(1_500)
        press("Завершить подход")
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private companion object {
        const val NOT_READY = "Подключите датчики L и R, чтобы записать ступень"
    }
}
