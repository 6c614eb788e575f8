/*
 * Drives the whole app in real mode against a backend object that the tests edit and query
 * directly. signIn creates the account through the backend, then logs in through the UI and waits
 * for the empty-program summary. The restart, 401 and telemetry tests all start from that state.
 * The registration test goes through the UI forms instead and checks each server answer's message.
 */
package com.renrerel.aigym.feature.auth

import android.os.Looper
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.renrerel.aigym.AppJobTest
import com.renrerel.aigym.stubs.backend.Body
import com.renrerel.aigym.stubs.backend.obj
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Account jobs against the backend stand-in: registration, login, session restore, logout, 401, telemetry. */
class AccountJobsTest : AppJobTest(realMode = true) {
    private fun signIn() {
        // The account is created on the backend side, not through the UI, so only the login form
        // is exercised here.
        backend.edit { register(Body(obj("email" to "anna@example.com", "password" to "secret-pass"))) }
        tap("Уже есть аккаунт")
        type("auth.login.email", "anna@example.com")
        type("auth.login.password", "secret-pass")
        tap("Войти")
        // Waiting for the summary text confirms the login finished before the caller continues.
        waitForText("Активной программы нет")
    }

    @Test
    fun registerAnswersAlreadyRegisteredAndLogsInAfterAWrongPassword() {
        tap("Начать")
        tap("Создать аккаунт")
        type("auth.register.email", "anna@example.com")
        type("auth.register.password", "secret-pass")
        type("auth.register.confirm_password", "secret-pass")
        compose.onNodeWithTag("auth.register.submit").performClick()
        // The first registration succeeds and shows the notice to sign in.
        waitForText("Аккаунт создан. Войдите, чтобы продолжить.")

        tap("Другие варианты")
        tap("Создать аккаунт")
        // The email is not typed again here, so the form must still hold it from the first
        // attempt, and the duplicate is rejected.
        type("auth.register.password", "secret-pass")
        type("auth.register.confirm_password", "secret-pass")
        compose.onNodeWithTag("auth.register.submit").performClick()
        waitForText("Этот адрес уже зарегистрирован. Войдите в аккаунт.")
        compose.onNodeWithTag("auth.register.back").performClick()

        type("auth.login.email", "anna@example.com")
        type("auth.login.password", "wrong-pass")
        tap("Войти")
        // A wrong password gets the generic credentials message; the next attempt types only the
        // corrected password.
        waitForText("Неверная электронная почта или пароль")
        type("auth.login.password", "secret-pass")
        tap("Войти")
        // A new athlete has no program: the Summary offers the calibration the server asks for.
        waitForText("Активной программы нет")
        waitForText("Пройти калибровку")
    }

    @Test
    fun restartRestoresTheSessionAndLogoutReturnsToLogin() {
        signIn()
        // The recreated activity must land on the summary again, with no new login.
        compose.activityRule.scenario.recreate()
        waitForText("Активной программы нет")

        tapDescription("Профиль")
        tap("Личные данные")
        waitForText("anna@example.com")
        tap("Выйти из аккаунта")
        tap("Выйти")
        see("Введите данные")
    }

    @Test
    fun unauthorizedAnswerSignsTheUserOut() {
        signIn()
        // Revoking on the backend side makes the next authenticated request get a 401, which must
        // return the user to the login form.
        backend.revokeTokens("anna@example.com")
        tapDescription("Профиль")
        tap("Личные данные")
        see("Введите данные")
    }

    @Test
    fun periodicTelemetryFlushReachesTheLogsEndpoint() {
        // Taken before signIn, so the sleep below waits only for whatever part of the minute
        // sign-in has not used yet.
        val started = System.nanoTime()
        signIn()
        tapDescription("Профиль")
        tap("Личные данные")
        waitForText("anna@example.com")
        // The flush loop wakes once a minute, and a flush comes at most once a minute of real time.
        Thread.sleep(maxOf(0L, 61_000L - (System.nanoTime() - started) / 1_000_000))
        // Advancing the main looper clock by a minute wakes the flush loop, while the sleep above
        // has covered the real-time limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // The flush runs asynchronously, so the test polls for up to 10 seconds for logs stored
        // under the user's email.
        compose.waitUntil(10_000) { backend.telemetryLogs("anna@example.com").isNotEmpty() }
    }
}
