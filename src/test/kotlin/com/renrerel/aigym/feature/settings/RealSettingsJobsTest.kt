/*
 * Runs settings jobs for a signed-in account against the in-process test backend, checking both
 * the screen and the backend's stored state. signIn registers the user through backend.edit and
 * then logs in through the UI. go calls see on a text before tapping it. until wraps every wait,
 * so a timeout first dumps the screen. One test holds the backend's state lock and then stops the
 * server, so its requests go unanswered.
 */
package com.renrerel.aigym.feature.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.renrerel.aigym.AppJobTest
import com.renrerel.aigym.stubs.backend.Body
import com.renrerel.aigym.stubs.backend.Equipment
import com.renrerel.aigym.stubs.backend.json
import com.renrerel.aigym.stubs.backend.obj
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

/** Personal data, equipment and goal jobs of a signed-in account against the backend stand-in. */
class RealSettingsJobsTest : AppJobTest(realMode = true) {
    private val email = "anna@example.com"

    /**
     * On timeout the screen is dumped and the original error is rethrown, so the failure keeps its
     * waitUntil message.
     */
    private fun until(condition: () -> Boolean) = try {
        compose.waitUntil(10_000, condition)
    } catch (e: Throwable) {
        dump("condition never held")
        throw e
    }

    private fun gone(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun go(text: String) {
        see(text)
        tap(text)
    }

    private fun signIn() {
        backend.edit {
            register(Body(obj("email" to email, "password" to "secret-pass")))
            users.single().profile["full_name"] = json("Анна")
        }
        tap("Уже есть аккаунт")
        type("auth.login.email", email)
        type("auth.login.password", "secret-pass")
        tap("Войти")
        // The Profile tab is tapped only after the Summary shows, since a tab tap while the shell
        // still resolves the account does nothing.
        waitForText("Активной программы нет")
        tapDescription("Профиль")
    }

    @Test
    fun personalDataIsSavedAndTheAccountDeleted() {
        signIn()
        go("Личные данные")
        see("Анна")
        go("Изменить")
        val fields = compose.onAllNodes(hasSetTextAction())
        // Height is typed without clearing the field, so the 172 см check holds only while the
        // height field starts empty; weight is cleared first.
        fields[1].performTextInput("172")
        fields[2].performTextClearance()
        fields[2].performTextInput("64")
        go("Сохранить")
        see("172 см")
        see("64 кг")
        assertEquals(json(172.0), backend.edit { users.single().profile["height_cm"] })

        go("Удалить аккаунт")
        tap("Удалить")
        see("Введите данные")
        assertEquals(0, backend.edit { users.size })
    }

    @Test
    fun aDeletionsOutcomeShowsAfterTheProfileLoadsAgain() {
        signIn()
        // With the server stopped, the profile load fails and shows the error screen whose
        // Повторить button the next block uses.
        backend.stop()
        go("Личные данные")
        see("Не удалось загрузить данные")
        backend.start()
        // The server takes the deletion and the new load, and goes away before it answers either.
        synchronized(backend.state) {
            go("Удалить аккаунт")
            tap("Удалить")
            tap("Повторить")
            // Advancing the test clock one frame lets the reload start, which removes the error
            // text before any answer has come.
            compose.mainClock.advanceTimeByFrame()
            gone("Не удалось загрузить данные")
            // The server stops while this block still holds backend.state, so neither request is
            // answered.
            backend.stop()
        }
        see("Не удалось связаться с сервером. Аккаунт на месте — попробуйте ещё раз.")
    }

    @Test
    fun equipmentAndSensorPositionAreSavedAndAStaleEditGetsTheConflict() {
        signIn()
        go("Оборудование")
        until { compose.onAllNodes(hasText("25 кг")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("25 кг"))[0].performClick()
        go("Сохранить набор")
        // The first save gives revision 1 on the backend, so this wait proves the plate change was
        // stored.
        until { backend.edit { users.single().athlete.equipment?.revision } == 1 }
        gone("Штанга и блины")
        go("Оборудование")
        until { compose.onAllNodes(hasText("25 кг") and hasText("Есть")).fetchSemanticsNodes().isNotEmpty() }
        go("Закрыть")
        gone("Штанга и блины")

        go("Тренировка")
        // Choosing the sensor position saves the equipment again and raises the revision to 2.
        go("Внутри рук")
        until { backend.edit { users.single().athlete.equipment?.revision } == 2 }
        // stripTrailingZeros makes a stored 0.70 equal BigDecimal("0.7"), since BigDecimal.equals
        // also compares scale.
        assertEquals(BigDecimal("0.7"), backend.edit { users.single().athlete.equipment!!.sensorSpacingM.stripTrailingZeros() })
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        go("Оборудование")
        see("Штанга и блины")
        compose.onAllNodes(hasText("15 кг"))[0].performClick()
        // Another device saves a 15 kg bar meanwhile: this editor's revision is stale.
        backend.edit {
            val athlete = users.single().athlete
            val current = athlete.equipment!!
            // The bar becomes 15 kg and the revision goes one higher, so the editor's earlier
            // revision no longer matches.
            athlete.equipment = Equipment(BigDecimal("15"), current.sensorSpacingM, current.plates, current.revision + 1)
        }
        go("Сохранить набор")
        go("Данные обновлялись в другом приложении")
        go("Загрузить актуальные")
        until { compose.onAllNodes(hasText("15") and hasText("кг")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun goalChosenInSettingsRestartsTheProgram() {
        signIn()
        go("Тренировка")
        go("Цель")
        until { compose.onAllNodes(hasTestTag("goal.option.HYPERTROPHY")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("goal.option.HYPERTROPHY").performClick()
        compose.onNodeWithTag("goal.submit").performClick()
        // The server restarts the program for the new goal; the Summary asks for the calibration.
        until { backend.edit { users.single().athlete.goal } == "HYPERTROPHY" }
        // A tab tap while the shell resolves the restarted program does nothing; the user taps again.
        val end = System.currentTimeMillis() + 10_000
        // Retaps the Summary tab until the calibration prompt shows; after 10 s of wall time it
        // dumps the screen and fails.
        while (compose.onAllNodes(hasText("Пройти калибровку")).fetchSemanticsNodes().isEmpty()) {
            if (System.currentTimeMillis() > end) dump("Summary").also { throw AssertionError("the Summary never asked for the calibration") }
            tapDescription("Сводка")
        }
    }
}
