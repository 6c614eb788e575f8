/*
 * Unit-tests AuthFlowController with the in-memory session doubles. It passes the runTest scope,
 * so submitted requests run only when advanceUntilIdle drains it. The login test takes one
 * controller through unauthorized, transport, server and success outcomes, checking each message
 * and retry flag. The registration test checks local validation before any request, the 409 and
 * 400 messages, and the reset after success. Each failure is scripted by setting gateway.failure
 * before the submit.
 */
package com.renrerel.aigym.feature.auth

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.MemoryVault
import com.renrerel.aigym.core.session.ScriptedAuthGateway
import com.renrerel.aigym.core.session.SessionState
import com.renrerel.aigym.core.session.SessionStore
import com.renrerel.aigym.core.session.TestDemoAccount
import java.io.IOException
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric because the controller keeps its forms in Compose state, which reaches Android classes.
@RunWith(RobolectricTestRunner::class)
class AuthFlowControllerTest {
    private val gateway = ScriptedAuthGateway()
    private val sessions = SessionStore(MemoryVault(), gateway, TestDemoAccount)

    @Test
    fun loginHintsAtTheEmailAndMapsEachFailureToItsMessage() = runTest {
        val controller = AuthFlowController(sessions, this)
        // athlete is not a valid address, yet it is still sent, as the gateway's log shows below.
        controller.updateLoginEmail("athlete")
        controller.updateLoginPassword("secret")
        gateway.failure = ApiException(ApiError.Unauthorized(null))
        controller.submitLogin()
        // The hint shows while the request still goes out with what was typed.
        assertEquals("Проверьте адрес электронной почты", controller.loginState.emailFormatError)
        advanceUntilIdle()
        assertEquals(listOf("athlete"), gateway.logins)
        assertEquals(
            LoginMessage("Неверная электронная почта или пароль", LoginMessageKind.Error),
            controller.loginState.message,
        )
        // An unauthorized answer offers no retry, and the format hint is still shown after the
        // request ends.
        assertFalse(controller.loginState.shouldRetryLogin)
        assertEquals("Проверьте адрес электронной почты", controller.loginState.emailFormatError)

        controller.updateLoginEmail("a@b.ru")
        // A transport failure fills networkError and sets the retry flag, unlike the other
        // failures in this test.
        gateway.failure = ApiException(ApiError.Transport(IOException()))
        controller.submitLogin()
        advanceUntilIdle()
        assertEquals(
            "Нет подключения к интернету. Проверьте связь и повторите вход.",
            controller.loginState.networkError,
        )
        assertTrue(controller.loginState.shouldRetryLogin)

        // Editing the password clears the network error before the next attempt.
        controller.updateLoginPassword("secret2")
        assertNull(controller.loginState.networkError)
        // A 5xx maps to the generic login message, and the retry flag is false again.
        gateway.failure = ApiException(ApiError.Server(502, null))
        controller.submitLogin()
        advanceUntilIdle()
        assertEquals("Не удалось выполнить вход. Повторите попытку.", controller.loginState.message?.text)
        assertFalse(controller.loginState.shouldRetryLogin)

        gateway.failure = null
        controller.submitLogin()
        advanceUntilIdle()
        assertTrue(sessions.state.value is SessionState.SignedIn)
        assertFalse(controller.loginState.isLoading)
    }

    @Test
    fun registrationChecksTheFormBeforeSendingAndNamesAnExistingAccount() = runTest {
        val controller = AuthFlowController(sessions, this)
        var registered: String? = null
        // Opening registration with the login values puts athlete into the registration email,
        // which fails the format check on submit.
        controller.openRegistration(email = "athlete", password = "secret")
        // This value is compared with the password: secret matches, while secret2 below gives the
        // mismatch message.
        controller.updateRegistrationField("secret")
        controller.submitRegistration { registered = it }
        assertEquals("Проверьте адрес электронной почты", controller.registrationState.emailFormatError)

        controller.updateRegistrationEmail("a@b.ru")
        assertNull(controller.registrationState.emailFormatError)
        controller.updateRegistrationField("secret2")
        controller.submitRegistration { registered = it }
        assertEquals("Пароли не совпадают", controller.registrationState.errorMessage)
        advanceUntilIdle()
        // Neither invalid submit reached the gateway, so both checks run before anything is sent.
        assertEquals(emptyList<String>(), gateway.registrations)

        controller.updateRegistrationField("secret")
        // A 409 names an existing account, while the 400 below gets the message about email and
        // password rules.
        gateway.failure = ApiException(ApiError.ClientRejection(409, null))
        controller.submitRegistration { registered = it }
        advanceUntilIdle()
        assertEquals("Этот адрес уже зарегистрирован. Войдите в аккаунт.", controller.registrationState.errorMessage)
        gateway.failure = ApiException(ApiError.BadRequest(400, null))
        controller.submitRegistration { registered = it }
        advanceUntilIdle()
        assertEquals(
            "Не удалось создать аккаунт. Проверьте электронную почту и требования к паролю.",
            controller.registrationState.errorMessage,
        )
        // The callback did not run for any failed or invalid submit.
        assertNull(registered)

        gateway.failure = null
        controller.submitRegistration { registered = it }
        advanceUntilIdle()
        assertEquals("a@b.ru", registered)
        // The form is reset, so the password does not linger after success.
        assertEquals(RegisterUiState(), controller.registrationState)
    }
}
