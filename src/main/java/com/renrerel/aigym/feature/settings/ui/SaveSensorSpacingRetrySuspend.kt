/*
 * Saves a chosen sensor spacing through a suspend callback, stores the error text it returns in
 * Compose state, and always clears the saving flag.
 */
package com.renrerel.aigym.feature.settings.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Та же логика, что и в [saveSensorSpacingSuspend], для второго места выбора шага датчиков.
 */
internal suspend fun saveSensorSpacingRetrySuspend(
    onSelectSensorSpacing: suspend (Double) -> String?,
    option: Double,
    spacingError: MutableState<String?>,
    savingSpacing: MutableState<Boolean>,
) {
    try {
        // A null result clears the previous error.
        spacingError.value = onSelectSensorSpacing(option)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of showing the network
        // message.
        throw e
    } catch (_: Exception) {
        spacingError.value = "Проверьте интернет и повторите выбор."
    } finally {
        savingSpacing.value = false
    }
}
