/*
 * Holds the signed-out screens' login and registration form state as Compose state and turns user
 * edits and submits into calls on the session store. Each submit saves the form as it was, sets a
 * loading flag, launches a coroutine in the given scope and, when the call ends, writes either a
 * failure message or a cleared loading flag back into the state. An attempt counter per form,
 * bumped on each submit and each cancel, lets a coroutine tell whether its result is still current
 * before it writes. Login and demo entry share one counter and one loading flag, so only one of
 * them runs at a time.
 */
package com.renrerel.aigym.feature.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.SessionStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AuthFlowController(
    private val sessionStore: SessionStore,
    private val scope: CoroutineScope,
) {
    /**
     * Reassigning this Compose state with a new copy is what makes reading composables redraw;
     * fields are never mutated in place.
     */
    var loginState by mutableStateOf(LoginUiState())
        private set

    var registrationState by mutableStateOf(RegisterUiState())
        private set

    // Bumped on every new or cancelled attempt so results of stale requests are ignored.
    private var loginAttempt = 0L
    private var registrationAttempt = 0L
    /**
     * Jobs are kept only so the cancel methods can stop the running request.
     */
    private var loginJob: Job? = null
    private var demoJob: Job? = null
    private var registrationJob: Job? = null

    fun updateLoginEmail(value: String) {
        // Editing a field clears the errors tied to it, so a message never outlives the input that
        // caused it.
        loginState = loginState.copy(email = value, emailFormatError = null, networkError = null, message = null)
    }

    fun updateLoginPassword(value: String) {
        loginState = loginState.copy(password = value, networkError = null, message = null)
    }

    fun submitLogin() {
        // The shared loading flag drops a second tap, including a login tap while a demo entry is
        // running.
        if (loginState.isLoading) return
        val attempt = ++loginAttempt
        val submitted = loginState
        // The email check only records an error for display; the login request below is still
        // sent.
        val emailError = if (submitted.email.isEmailLike()) null else "Проверьте адрес электронной почты"
        // A failure state is built from this loading state, not from the state at the time the
        // error arrives.
        val loading = submitted.copy(
            emailFormatError = emailError,
            isLoading = true,
            networkError = null,
            message = null,
            shouldRetryLogin = false,
        )
        loginState = loading
        loginJob = scope.launch {
            try {
                // On success nothing is written here; the finally block below clears the loading
                // flag.
                sessionStore.login(submitted.email, submitted.password)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops and is not reported as a
                // login failure.
                throw error
            } catch (error: Throwable) {
                // A stale attempt writes nothing: if a cancel or a newer submit moved the counter
                // from 3 to 4, attempt 3's error is dropped.
                if (attempt == loginAttempt) loginState = loading.loginFailure(error)
            } finally {
                // The loading check keeps this from overwriting a state that the failure branch or
                // another path has already settled.
                if (attempt == loginAttempt && loginState.isLoading) {
                    loginState = loginState.copy(isLoading = false)
                }
            }
        }
    }

    fun submitDemo() {
        if (loginState.isLoading) return
        val attempt = ++loginAttempt
        loginState = loginState.copy(isLoading = true, networkError = null, message = null)
        demoJob = scope.launch {
            try {
                sessionStore.enterDemo()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Unlike login, the failure is built from the state current when the error
                // arrives, so edits made while loading are kept.
                if (attempt == loginAttempt) loginState = loginState.loginFailure(error)
            } finally {
                if (attempt == loginAttempt && loginState.isLoading) {
                    loginState = loginState.copy(isLoading = false)
                }
            }
        }
    }

    fun updateRegistrationEmail(value: String) {
        registrationState = registrationState.copy(email = value, emailFormatError = null, errorMessage = null)
    }

    fun updateRegistrationPassword(value: String) {
        registrationState = registrationState.copy(password = value, errorMessage = null)
    }

    fun updateRegistrationConfirmation(value: String) {
        registrationState = registrationState.copy(confirmPassword = value, errorMessage = null)
    }

    /**
     * Same effect as updating the confirmation field.
     */
    fun updateRegistrationField(value: String) = updateRegistrationConfirmation(value)

    /**
     * Wipes the passwords on both forms, leaving the emails in place.
     */
    fun clearLoginSecret() {
        loginState = loginState.copy(password = "")
        registrationState = registrationState.copy(password = "", confirmPassword = "")
    }

    fun openRegistration(email: String = "", password: String = "") {
        // Cancelling first bumps the counter, so a registration still in flight cannot write into
        // the fresh form.
        cancelRegistrationPresentation()
        registrationState = RegisterUiState(email = email, password = password)
    }

    fun showRegistrationSuccess(email: String) {
        // Starts from a new login state, dropping any earlier password and errors, with the
        // registered email filled in.
        loginState = LoginUiState(email = email).copy(
            message = LoginMessage(
                text = "Аккаунт создан. Войдите, чтобы продолжить.",
                kind = LoginMessageKind.Success,
            ),
        )
    }

    fun submitRegistration(onSuccess: (String) -> Unit) {
        if (registrationState.isLoading) return
        val submitted = registrationState
        val emailError = if (submitted.email.isEmailLike()) null else "Проверьте адрес электронной почты"
        // Failed local checks return before the counter is bumped or loading is set, so no request
        // starts.
        if (emailError != null) {
            registrationState = submitted.copy(emailFormatError = emailError)
            return
        }
        if (submitted.password != submitted.confirmPassword) {
            registrationState = submitted.copy(errorMessage = "Пароли не совпадают")
            return
        }

        val attempt = ++registrationAttempt
        registrationState = submitted.copy(emailFormatError = null, errorMessage = null, isLoading = true)
        registrationJob = scope.launch {
            try {
                sessionStore.register(submitted.email, submitted.password)
                // The form is reset before the callback runs, and the callback is skipped for a
                // stale attempt.
                if (attempt == registrationAttempt) {
                    registrationState = RegisterUiState()
                    onSuccess(submitted.email)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (attempt == registrationAttempt) {
                    // Built from the submitted snapshot, so any typing done during loading is
                    // replaced by the submitted values.
                    registrationState = submitted.registrationFailure(error)
                }
            } finally {
                if (attempt == registrationAttempt && registrationState.isLoading) {
                    registrationState = registrationState.copy(isLoading = false)
                }
            }
        }
    }

    fun cancelSignedOutRouteAttempts() {
        // Bumping the counter makes any login or demo result still in flight write nothing.
        loginAttempt += 1
        loginJob?.cancel()
        demoJob?.cancel()
        loginState = loginState.copy(isLoading = false, networkError = null, message = null)
    }

    fun cancelRegistrationPresentation() {
        // Same pattern as the login cancel: bump, cancel, then clear loading and error.
        registrationAttempt += 1
        registrationJob?.cancel()
        registrationState = registrationState.copy(isLoading = false, errorMessage = null)
    }

    /**
     * Anything that is not an ApiException falls to the generic message. Only transport errors
     * offer to retry the login.
     */
    private fun LoginUiState.loginFailure(error: Throwable): LoginUiState =
        when ((error as? ApiException)?.error) {
            is ApiError.Transport -> copy(
                isLoading = false,
                networkError = "Нет подключения к интернету. Проверьте связь и повторите вход.",
                shouldRetryLogin = true,
            )

            is ApiError.Unauthorized, is ApiError.BadRequest -> copy(
                isLoading = false,
                message = LoginMessage(
                    text = "Неверная электронная почта или пароль",
                    kind = LoginMessageKind.Error,
                ),
            )

            else -> copy(
                isLoading = false,
                message = LoginMessage(
                    text = "Не удалось выполнить вход. Повторите попытку.",
                    kind = LoginMessageKind.Error,
                ),
            )
        }

    /**
     * A 409 rejection means the address is taken; other client rejections fall through to the
     * generic retry text.
     */
    private fun RegisterUiState.registrationFailure(error: Throwable): RegisterUiState {
        val apiError = (error as? ApiException)?.error
        val message = when {
            apiError is ApiError.ClientRejection && apiError.statusCode == 409 ->
                "Этот адрес уже зарегистрирован. Войдите в аккаунт."

            apiError is ApiError.BadRequest -> "Не удалось создать аккаунт. Проверьте электронную почту и требования к паролю."
            else -> "Не удалось создать аккаунт. Повторите попытку."
        }
        return copy(isLoading = false, errorMessage = message)
    }
}

/**
 * Only checks that both characters appear somewhere: "a@b" fails, while "@." passes.
 */
private fun String.isEmailLike(): Boolean {
    return contains('@') && contains('.')
}
