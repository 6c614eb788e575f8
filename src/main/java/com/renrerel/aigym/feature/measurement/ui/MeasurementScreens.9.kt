package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.measurement.MeasurementFailure
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val Secondary = MeasurementVisualStyle.secondary
private val Green = MeasurementVisualStyle.green

@Composable
internal fun Loading(visible: Boolean) {
    if (visible) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Green,
            strokeWidth = 2.dp,
        )
    }
}

// Shows nothing when there is no failure.
@Composable
private fun Error(
    failure: MeasurementFailure?,
    busy: Boolean,
    onRetry: () -> Unit,
) {
    if (failure != null) {
        Card {
            Text(failure.message(), color = Secondary, style = body(17))
            // The label is "Обновить" only for REFRESH. The button is disabled while busy, so a
            // retry cannot start twice.
            SecondaryButton(
                if (failure == MeasurementFailure.REFRESH) {
                    "Обновить"
                } else {
                    "Повторить"
                },
                !busy,
                onRetry,
            )
        }
    }
}

/**
 * Clearing lineHeight stops bodyLarge's line height from staying fixed when fontSize changes.
 */
fun body(size: Int, weight: FontWeight? = null): TextStyle =
    aiGymTypography.bodyLarge.copy(
        fontSize = size.sp,
        fontWeight = weight,
        lineHeight = TextUnit.Unspecified,
    )

/**
 * The when is exhaustive, so a new MeasurementFailure value will not compile until it has a
 * message.
 */
private fun MeasurementFailure.message(): String = when (this) {
    MeasurementFailure.RETRY ->
        "Не удалось загрузить данные. Проверьте соединение и повторите попытку."
    MeasurementFailure.REFRESH ->
        "Данные тренировки изменились. Обновите экран."
    MeasurementFailure.UNAUTHORIZED ->
        "Сессия истекла. Войдите в аккаунт снова."
    MeasurementFailure.INVALID_RESPONSE ->
        "Не удалось прочитать ответ сервера. Обновите экран."
    MeasurementFailure.LOCAL_RECOVERY ->
        "Не удалось безопасно прочитать локально сохранённую тренировку. Она не будет перезаписана."
}

/**
 * Whole numbers print without decimals and others with one, e.g. 80.0 gives "80" and 82.5 gives
 * "82.5". Locale.US keeps the dot separator on any device locale.
 */
private fun Double.preparationWeight(): String =
    if (this % 1.0 == 0.0) {
        String.format(java.util.Locale.US, "%.0f", this)
    } else {
        String.format(java.util.Locale.US, "%.1f", this)
    }

/**
 * Any string Instant.parse rejects shows the fallback text instead of throwing. Parsed values are
 * shown in the device time zone with Russian month names.
 */
private fun String.ruDate(): String = runCatching {
    DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale("ru"))
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(this))
}.getOrDefault("Дата тренировки недоступна")
