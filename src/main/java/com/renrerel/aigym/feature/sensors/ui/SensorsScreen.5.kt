package com.renrerel.aigym.feature.sensors.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SensorsDark = Color.White
private val SensorsDarkSurface = Color(0xFFF0F0F0)
private val SensorsDarkText = Color(0xFF212325)
/**
 * Secondary text tones are the main text colour at reduced alpha (60% muted, 45% caption), so they
 * follow any change to SensorsDarkText.
 */
private val SensorsDarkMuted = SensorsDarkText.copy(alpha = 0.60f)
private val SensorsDarkCaption = SensorsDarkText.copy(alpha = 0.45f)
private val SensorsGreen = Color(0xFF3C7E3E)

@Composable
private fun SideReassignModal(
    ready: SensorsScreenModel.Ready,
    callbacks: SensorsScreenCallbacks,
) {
    // Full-screen scrim at 32% black dims the screen behind the modal, and the card is pinned to
    // the bottom of it.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f))) {
        // Declared inside the modal, so while it is shown the system back press only closes the
        // reassignment instead of leaving the screen.
        BackHandler(onBack = callbacks::onCloseReassign)
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 22.dp, vertical = 40.dp)
                .fillMaxWidth()
                .background(SensorsDarkSurface, RoundedCornerShape(22.dp))
                .padding(22.dp),
        ) {
            Text("НАЗНАЧЕНИЕ СТОРОН", style = mono(10.sp), color = SensorsDarkCaption)
            Text("Поменять стороны L/R", style = darkTitle(24.sp), color = SensorsDarkText)
            // Shows the current serial for each side so the user can check the binding before
            // swapping.
            Text(
                text = "Текущая привязка: L — ${ready.left.serial}, R — ${ready.right.serial}.",
                style = darkBody(14.5.sp),
                color = SensorsDarkMuted,
            )
            DarkPrimary(
                "Поменять местами L ↔ R",
                ready.isSwapping,
                callbacks::onSwapSides,
            )
            DarkSecondary("Закрыть", callbacks::onCloseReassign)
        }
    }
}

@Composable
private fun SensorsLoading(callbacks: SensorsScreenCallbacks, modifier: Modifier) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        modifier = modifier.fillMaxSize().background(SensorsDark),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = SensorsGreen,
            strokeWidth = 2.dp,
        )
        Text(
            text = "Проверяем привязку датчиков...",
            style = darkBody(14.sp),
            color = SensorsDarkMuted,
            modifier = Modifier.padding(top = 16.dp),
        )
    }
}
