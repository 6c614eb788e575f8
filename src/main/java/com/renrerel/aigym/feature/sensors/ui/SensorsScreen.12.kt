package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SensorsDarkText = Color(0xFF212325)
/**
 * Same hue as the title text at 60% alpha, so body copy always follows the title colour.
 */
private val SensorsDarkMuted = SensorsDarkText.copy(alpha = 0.6f)

@Composable
private fun SensorsBindingFailed(
    model: SensorsScreenModel.BindingFailed,
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier,
) {
    DarkScreen(modifier) {
        // "visual only" is replaced with a readable explanation; any other message is shown as is
        val rejected = model.message == "visual only"
        val title = "Не удалось привязать\nдатчики"
        val body = if (rejected) {
            "Сервер отклонил привязку. Запись подходов заблокирована до подтверждения пары."
        } else {
            model.message
        }
        SensorsKicker("ДАТЧИКИ")
        // Paired with the weighted spacer below, this splits the free space evenly, so the message
        // block sits midway between the kicker and the buttons.
        Spacer(Modifier.weight(1f))
        IssueDot()
        Text(
            text = title,
            style = darkTitle(28.sp),
            color = SensorsDarkText,
            modifier = Modifier.padding(top = 14.dp),
        )
        Text(
            text = body,
            style = darkBody(15.sp),
            color = SensorsDarkMuted,
            modifier = Modifier.padding(top = 14.dp),
        )
        Spacer(Modifier.weight(1f))
        // remember keyed on callbacks returns the same function reference across recompositions
        // until callbacks itself changes.
        DarkPrimary("Определить стороны заново", false, remember(callbacks) { callbacks::onRebind })
        DarkSecondary(
            "Повторить запрос",
            remember(callbacks) { callbacks::onRetry },
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Shown when a sensor drops mid-recording; sideLabel names the sensor in the title.
 */
@Composable
private fun SensorsConnectionLost(
    model: SensorsScreenModel.ConnectionLost,
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier,
) {
    DarkScreen(modifier) {
        SensorsKicker("ЗАПИСЬ ПРЕРВАНА")
        Spacer(Modifier.weight(1f))
        IssueDot()
        Text(
            text = "Связь с датчиком ${model.sideLabel}\nпотеряна",
            style = darkTitle(28.sp),
            color = SensorsDarkText,
            modifier = Modifier.padding(top = 14.dp),
        )
        Text(
            text = "Повторы до обрыва сохранены на телефоне. Проверьте батарею датчика и продолжите или сохраните подход как есть.",
            style = darkBody(15.sp),
            color = SensorsDarkMuted,
            modifier = Modifier.padding(top = 14.dp),
        )
        Spacer(Modifier.weight(1f))
        // "Continue recording" reuses onRetry, the same callback as the binding-failure retry
        // button.
        DarkPrimary("Продолжить запись", false, remember(callbacks) { callbacks::onRetry })
        MutedSecondary(
            "Сохранить повторы как есть",
            remember(callbacks) { callbacks::onContinuePartial },
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
