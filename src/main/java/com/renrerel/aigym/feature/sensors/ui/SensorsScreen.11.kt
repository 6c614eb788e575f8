package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SensorsBluetoothOff(
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier,
) {
    // Keeps one function instance per callbacks object across recompositions. A new one is made
    // only when callbacks changes.
    val onOpenSettings = remember(callbacks) { callbacks::onOpenSystemSettings }
    val onGoHome = remember(callbacks) { callbacks::onGoHome }
    DarkIssueScreen(
        modifier = modifier,
        title = "Bluetooth\nвыключен",
        message = "Включите Bluetooth в настройках Android, чтобы приложение могло " +
            "связаться с датчиками.",
        actionLabel = "Открыть настройки Android",
        onAction = onOpenSettings,
        onSecondary = onGoHome,
    )
}

@Composable
private fun SensorsPermissionDenied(
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier,
) {
    DarkScreen(modifier = modifier, dark = false) {
        SensorsKicker("ДАТЧИКИ")
        // This spacer and the one below share the leftover height equally, so the text block sits
        // centred between the kicker and the buttons.
        Spacer(Modifier.weight(1f))
        IssueDot()
        Text(
            text = "Доступ к Bluetooth\nзапрещён",
            style = darkTitle(28.sp),
            color = SensorsDarkText,
            modifier = Modifier.padding(top = 14.dp),
        )
        Text(
            text = "Нет разрешения на связь с датчиками. Изменить доступ можно " +
                "в настройках Android.",
            style = darkBody(15.sp),
            color = SensorsDarkMuted,
            modifier = Modifier.padding(top = 14.dp),
        )
        // Modifier order matters here. The first padding is a margin outside the rounded
        // background, and the last one insets the text inside it.
        Column(
            modifier = Modifier
                .padding(top = 6.dp)
                .fillMaxWidth()
                .background(SensorsDarkSurface, RoundedCornerShape(18.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "ГДЕ ВКЛЮЧИТЬ",
                style = mono(10.sp),
                color = SensorsDarkCaption,
            )
            Text(
                text = "Настройки → Приложения → AiGym → Разрешения",
                style = darkBody(14.5.sp),
                color = SensorsDarkText.copy(alpha = 0.65f),
            )
        }
        Spacer(Modifier.weight(1f))
        val onOpenAppSettings = remember(callbacks) { callbacks::onOpenAppSettings }
        DarkPrimary(text = "Открыть настройки AiGym", dark = false, onClick = onOpenAppSettings)
        val onGoHome = remember(callbacks) { callbacks::onGoHome }
        DarkSecondary("На главный экран", onGoHome, Modifier.padding(top = 4.dp))
    }
}

private val SensorsDarkSurface = Color(0xFFF0F0F0)
private val SensorsDarkText = Color(0xFF212325)
/**
 * File-level vals initialise in textual order, so these derived colours must stay below
 * SensorsDarkText. Changing it also changes them.
 */
private val SensorsDarkMuted = SensorsDarkText.copy(alpha = 0.6f)
private val SensorsDarkCaption = SensorsDarkText.copy(alpha = 0.45f)
