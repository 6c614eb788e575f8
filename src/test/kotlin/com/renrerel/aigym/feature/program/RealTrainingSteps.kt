package com.renrerel.aigym.feature.program

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.renrerel.aigym.AppJobTest
import com.renrerel.aigym.stubs.Wt901Sensors
import com.renrerel.aigym.stubs.backend.Athlete
import com.renrerel.aigym.stubs.backend.Body
import com.renrerel.aigym.stubs.backend.CalResult
import com.renrerel.aigym.stubs.backend.CalStep
import com.renrerel.aigym.stubs.backend.DirectRun
import com.renrerel.aigym.stubs.backend.StubAnalysis
import com.renrerel.aigym.stubs.backend.uuid
import java.math.BigDecimal
import com.renrerel.aigym.stubs.backend.obj
import org.junit.After
import org.junit.Before

/** Steps of the real-mode training jobs: the account with its goal and equipment, signed in, sensors bound. */
abstract class RealTrainingSteps : AppJobTest(realMode = true) {
    private val email = "lifter@example.com"
    private val password = "secret-123"
    protected lateinit var sensors: Wt901Sensors

    @Before
    fun installSensors() {
        sensors = Wt901Sensors.install()
    }

    @After
    fun closeSensors() = sensors.close()

    protected fun athlete(): Athlete = backend.edit { users.single().athlete }

    /**
     * Signs in to an account with goal [goal] and equipment (bar 20 kg, plates 25…1.25 kg), binds
     * the sensors from the Summary (search, left and right, activation code) and comes back.
     */
    protected fun readyToTrain(goal: String = "STRENGTH", bind: Boolean = true) {
        backend.edit {
            register(Body(obj("email" to email, "password" to password)))
            val athlete = users.single().athlete
            athlete.goal = goal
            putEquipment(
                athlete,
                Body(
                    obj(
                        "bar_mass_kg" to "20", "sensor_spacing_m" to "0.6", "expected_revision" to 0,
                        "plates" to listOf("25", "20", "10", "5", "2.5", "1.25").map { obj("denomination_kg" to it, "pair_count" to 2) },
                    ),
                ),
            )
        }
        tap("Уже есть аккаунт")
        compose.onNodeWithTag("auth.login.email").performTextInput(email)
        compose.onNodeWithTag("auth.login.password").performTextInput(password)
        tap("Войти")
        if (!bind) return
        tap("Настроить датчики")
        see("Подключение")
        sensors.idleFor(1_500)
        tap("Подключение")
        see("ДАТЧИКИ · НАЙДЕНО 2")
        compose.onAllNodes(hasText("Это левый"))[0].performClick()
        compose.onAllNodes(hasText("Это правый"))[1].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("KIT-7731")
        tap("Подтвердить привязку")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Подключен")).fetchSemanticsNodes().size == 2 }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        see("Начать тренировку")
    }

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

    protected fun dump(label: String) {
        compose.waitForIdle()
        println("=== $label\n" + compose.onRoot(useUnmergedTree = true).printToString())
    }

    /** Waits for [text], printing the screen when it never shows. */
    protected fun see(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) = try {
        waitForText(text, substring, timeoutMillis)
    } catch (e: Throwable) {
        dump("missing: $text")
        throw e
    }

    /** Taps [text], scrolled into view first when it stands in a scrolling column. */
    protected fun press(text: String, substring: Boolean = false) {
        val node = see(text, substring)
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    private fun awaitSensors(millis: Long): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!(sensors.left.connected && sensors.right.connected) && System.currentTimeMillis() < end) sensors.idleFor(200)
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
        sensors.idleFor(2_000)
        press("Начать запись")
        see("Завершить подход")
        sensors.startReps(reps, speedMps = speedMps, lossPerRep = lossPerRep)
        compose.waitUntil(30_000) { !sensors.moving }
        sensors.idleFor(1_500)
        press("Завершить подход")
    }
}
