package com.renrerel.aigym.feature.settings.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Сохраняет выбранный шаг датчиков и записывает возвращённую ошибку в [spacingError];
 * флаг [savingSpacing] сбрасывается в любом случае.
 */
internal suspend fun saveSensorSpacingSuspend(
    onSelectSensorSpacing: suspend (Double) -> String?,
    option: Double,
    spacingError: MutableState<String?>,
    savingSpacing: MutableState<Boolean>,
) {
    try {
        spacingError.value = onSelectSensorSpacing(option)
    } catch (e: CancellationException) {
        // Cancellation must propagate, not be reported as a connection problem, so this catch
        // precedes the generic one.
        throw e
    } catch (_: Exception) {
        spacingError.value = "Проверьте интернет и повторите выбор."
    } finally {
        // Runs on cancellation too, so the flag never stays set.
        savingSpacing.value = false
    }
}
