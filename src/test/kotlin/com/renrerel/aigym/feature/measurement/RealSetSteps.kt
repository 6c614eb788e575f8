package com.renrerel.aigym.feature.measurement

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.renrerel.aigym.AppJobTest
import com.renrerel.aigym.stubs.Wt901Sensors
import com.renrerel.aigym.stubs.backend.Body
import com.renrerel.aigym.stubs.backend.obj
import org.junit.After
import org.junit.Before

/**
 * Steps of the real-mode jobs that record sets: an account the stand-in knows (with [goal] when
 * given), the two sensors, sign-in.
 */
abstract class RealSetSteps(private val goal: String? = null) : AppJobTest(realMode = true) {
    protected val email = "lifter@example.com"
    private val password = "secret-123"
    protected lateinit var sensors: Wt901Sensors

    @Before
    fun installSensors() {
        sensors = Wt901Sensors.install()
    }

    @After
    fun closeSensors() = sensors.close()

    /** The account, with its equipment (bar 20 kg, plates 25…1.25 kg) when [equipment]. */
    protected fun account(equipment: Boolean = true) = backend.edit {
        register(Body(obj("email" to email, "password" to password)))
        val athlete = users.single().athlete
        athlete.goal = goal
        if (equipment) {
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
        athlete
    }

    /** Signs in to the account (with its equipment) and, when [bind], binds the sensors and comes back. */
    protected fun readyToTrain(bind: Boolean = true) {
        account()
        signIn()
        if (bind) {
            bindSensors()
            pressBack()
            see("Начать тренировку")
        }
    }

    protected fun signIn() {
        tap("Уже есть аккаунт")
        type("auth.login.email", email)
        type("auth.login.password", password)
        tap("Войти")
        waitForText("Начать тренировку")
    }

    /**
     * From the Summary: search, assign left and right, enter the activation code and bind; the
     * Ready screen shows both sensors connected with their battery.
     */
    protected fun bindSensors() {
        tap("Настроить датчики")
        waitForText("Подключение")
        idleFor(1_500)
        tap("Подключение")
        see("ДАТЧИКИ · НАЙДЕНО 2")
        see("88%")
        see("74%")
        compose.onAllNodes(hasText("Это левый"))[0].performClick()
        compose.onAllNodes(hasText("Это правый"))[1].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("KIT-7731")
        tap("Подтвердить привязку")
        see("Заряд батареи: 88%")
        see("Заряд батареи: 74%")
        streamUntil("Подключен", count = 2)
    }

    protected fun pressBack() {
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Lets the sensors stream for [millis], while the main looper and the effects' clock run as long. */
    protected fun idleFor(millis: Long) {
        var done = 0L
        while (done < millis) {
            val step = minOf(100L, millis - done)
            sensors.idleFor(step)
            compose.mainClock.advanceTimeBy(step)
            done += step
        }
    }

    /** Lets the sensors stream (and the app's clock run) until [text] shows on [count] nodes. */
    protected fun streamUntil(text: String, count: Int = 1, timeoutMillis: Long = 20_000) =
        streamWhile("\"$text\" never showed", timeoutMillis) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size < count }

    /** Lets the sensors stream (and the app's clock run) while [condition] holds, failing with [failure] after [timeoutMillis]. */
    protected fun streamWhile(failure: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (condition()) {
            if (System.currentTimeMillis() > end) {
                dump(failure)
                throw AssertionError(failure)
            }
            idleFor(250)
        }
    }

    /**
     * Taps [text] once it shows enabled, letting the sensors stream (and the app's clock run)
     * meanwhile: a screen after a failed request, a timer or the sensors comes only as time passes.
     */
    protected fun streamTap(text: String) {
        val enabled = hasText(text) and isEnabled()
        streamWhile("\"$text\" never showed enabled") { compose.onAllNodes(enabled).fetchSemanticsNodes().isEmpty() }
        compose.onAllNodes(enabled)[0].performClick()
        compose.waitForIdle()
    }

    /** From the Summary's section menu: the workouts, and a new one. */
    protected fun newWorkout() {
        tapDescription("Разделы")
        tap("Тренировка")
        // The list is loaded and the pending sets are checked before a new workout can start.
        see("Записей пока нет.")
        idleFor(1_000)
        tap("Новая тренировка")
        see("Выбор веса")
    }

    /** The lifter does [count] reps; the screen follows each one as it ends. */
    protected fun lift(count: Int, speedMps: Double = 0.5, lossPerRep: Double = 0.1) {
        val before = sensors.completedReps
        sensors.startReps(count, speedMps = speedMps, lossPerRep = lossPerRep)
        while (sensors.completedReps < before + count || sensors.moving) {
            idleFor(200)
        }
    }

    /** From the Summary: a new workout, bench press, 62.5 kg, a set started and recording. */
    protected fun startWorkoutSet() {
        newWorkout()
        tap("Жим лёжа")
        streamUntil("Подключён", count = 2)
        tap("Выбор веса")
        tap("+")
        see("62.5")
        // The streams settle before the pair counts as ready for recording.
        idleFor(3_000)
        tap("Начать подход")
        streamUntil("Завершить подход")
    }

    /** From the Summary: a started set of three reps, stopped; ends on the set's result. */
    protected fun recordWorkoutSet() {
        startWorkoutSet()
        lift(3)
        tap("Завершить подход")
        streamUntil("Результат подхода 1")
    }

    /** From a set's result: back to the weight screen, then the workout is finished. */
    protected fun finishWorkout() {
        tap("Следующий подход")
        see("Подход 1")
        streamUntil("Завершить тренировку")
        idleFor(1_000)
        tap("Завершить тренировку")
        streamUntil("Тренировка завершена")
    }
}
