package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * White here is the foreground on SensorsDarkText-filled buttons.
 */
private val SensorsDark = Color.White
private val SensorsDarkButton = Color(0xFFDBDBDB)
private val SensorsDarkText = Color(0xFF212325)
private val SensorsDarkMuted = SensorsDarkText.copy(alpha = 0.6f)

@Composable
fun RecordingConnectionLostScreen(
    sideLabel: String,
    onContinueRecording: () -> Unit,
    onSaveRecordingAsIs: () -> Unit,
    modifier: Modifier = Modifier,
) {
    DarkScreen(modifier = modifier) {
        SensorsKicker("ЗАПИСЬ ПРЕРВАНА")
        // This weight and the one after the text split the free space equally, so the issue block
        // sits midway between the kicker and the buttons.
        Spacer(Modifier.weight(1f))
        IssueDot()
        Text(
            text = "Связь с датчиком $sideLabel\nпотеряна",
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
        // With loading fixed to false, this button is always tappable.
        DarkPrimary("Продолжить запись", loading = false, onClick = onContinueRecording)
        MutedSecondary(
            "Сохранить повторы как есть",
            onClick = onSaveRecordingAsIs,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
private fun DarkPrimary(
    title: String,
    loading: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // While loading, the button keeps its enabled colours so it does not look dimmed behind the
    // spinner, but clicks are still blocked below so repeated taps cannot fire onClick twice.
    val bg = if (enabled || loading) SensorsDarkText else SensorsDarkButton
    val fg = if (enabled || loading) SensorsDark else SensorsDarkMuted
    // The clip comes before the background so the fill and click ripple follow the rounded shape;
    // a 25dp radius on a 50dp height gives fully round ends.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(bg)
            .clickable(enabled = enabled && !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = SensorsDark,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                title,
                style = darkBody(16.sp, FontWeight.SemiBold),
                color = fg,
                textAlign = TextAlign.Center,
            )
        }
    }
}
