package com.renrerel.aigym.feature.sensors.ui

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.R

private val SensorsDarkText = Color(0xFF212325)

private val SensorsGreen = Color(0xFF3C7E3E)

@Composable
private fun ExplanationBullet(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // With a 5.dp corner radius on a 9.dp box (more than half of 9), the dot renders as a
        // circle; the 5.dp top padding lines it up with the first text line.
        Box(
            Modifier
                .padding(top = 5.dp)
                .size(9.dp)
                .background(SensorsGreen, RoundedCornerShape(5.dp)),
        )
        Text(
            text = text,
            style = darkBody(14.5.sp),
            color = SensorsDarkText.copy(alpha = 0.65f),
        )
    }
}

@Composable
private fun SensorsEmptyAssignment(callbacks: SensorsScreenCallbacks, modifier: Modifier) {
    // Reuses the assignment layout with no placements instead of a separate empty layout.
    SensorsAssignment(
        assignment = SensorsScreenModel.Assignment(placements = emptyList()),
        callbacks = callbacks,
        modifier = modifier,
    )
}

@Composable
private fun SensorsSetup(callbacks: SensorsScreenCallbacks, modifier: Modifier) {
    DarkScreen(modifier = modifier, centered = true) {
        Image(
            painter = painterResource(R.drawable.figma_sensor),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(120.dp),
            contentScale = ContentScale.Fit,
        )
        Text(
            text = "Подключите ваши\nдатчики",
            modifier = Modifier.padding(top = 32.dp),
            style = darkTitle(26.sp),
            color = SensorsDarkText,
        )
        Column(
            modifier = Modifier.padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ExplanationBullet("Включите Bluetooth, он нужен только для связи с датчиками")
            // Below API 31 Android ties Bluetooth scanning to the location permission, so older
            // devices get a warning about location instead of the assurance shown on 31 and up.
            ExplanationBullet(
                if (Build.VERSION.SDK_INT >= 31) "Геопозиция и другие данные не запрашиваются"
                else "Для поиска устройств Android может запросить геопозицию",
            )
            ExplanationBullet("Пара запоминается — повторно настраивать не нужно")
        }
        Spacer(Modifier.height(32.dp))
        // Remembering per callbacks instance keeps the same function object across recompositions;
        // a new one is made only when callbacks changes.
        val connect = remember(callbacks) { callbacks::onSetupConnect }
        DarkPrimary("Подключение", false, connect)
        val later = remember(callbacks) { callbacks::onSetupLater }
        DarkSecondary(
            text = "Позже",
            onClick = later,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
