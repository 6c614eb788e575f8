package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.R
import com.renrerel.aigym.core.design.AiGymColors
import com.renrerel.aigym.core.design.aiGymTypography

private val SensorsReadyGreen = Color(0xFF249E4F)

// Sensor row with its icon, serial number, battery status and connection state.
@Composable
private fun SensorReadyCard(model: SensorCardModel) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(104.dp)
            .background(AiGymColors.card, RoundedCornerShape(10.dp))
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(26.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The image is decorative and has no content description, so screen readers announce the
        // text lines only.
        Image(
            painter = painterResource(R.drawable.figma_sensor),
            contentDescription = null,
            modifier = Modifier.size(width = 44.dp, height = 50.dp),
            contentScale = ContentScale.Fit,
        )
        // The weight gives this column whatever width is left after the 44dp icon and the 26dp
        // gap; auto-sizing measures against that width.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Stays on one line and shrinks from 18sp to 12.6sp (70%) in 0.2sp steps, so a long
            // serial fits the width left for the text instead of wrapping.
            Text(
                text = model.serial,
                color = Color.Black,
                style = aiGymTypography.titleMedium.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 22.sp,
                ),
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 12.6.sp,
                    maxFontSize = 18.sp,
                    stepSize = 0.2.sp,
                ),
            )
            Text(
                text = "Заряд батареи: ${model.batteryText ?: "—"}",
                color = Color.Black,
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                ),
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 10.5.sp,
                    maxFontSize = 14.sp,
                    stepSize = 0.2.sp,
                ),
            )
            Text(
                text = if (model.connected) "Подключен" else "Не подключен",
                color = if (model.connected) SensorsReadyGreen else Color.Black.copy(alpha = 0.55f),
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp,
                ),
            )
        }
    }
}
