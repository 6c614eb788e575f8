package com.renrerel.aigym.feature.settings.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Вызывает удаление аккаунта и записывает возвращённую ошибку в [deletionError];
 * флаг [deleting] сбрасывается в любом случае.
 */
internal suspend fun deleteAccountSuspend(
    onConfirmDeleteAccount: suspend () -> String?,
    deletionError: MutableState<String?>,
    deleting: MutableState<Boolean>,
) {
    try {
        // A null result clears any earlier error.
        deletionError.value = onConfirmDeleteAccount()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing the server error; this
        // catch must stay before the generic one.
        throw e
    } catch (_: Exception) {
        deletionError.value =
            "Не удалось связаться с сервером. Аккаунт на месте — попробуйте ещё раз."
    } finally {
        deleting.value = false
    }
}
