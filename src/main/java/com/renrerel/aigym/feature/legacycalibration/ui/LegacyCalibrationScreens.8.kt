package com.renrerel.aigym.feature.legacycalibration.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.renrerel.aigym.core.design.aiGymTypography

private val LegacyText = Color(0xFFF4F3F1)
private val LegacyBarbellBackground = Color(0xFF0E0E11)

// Barbell card: plate layout (or a placeholder) on the left, per-side labels on the right.
@Composable
private fun LegacyBarbellGraphic(ui: LegacyCalibrationBarbellUi?) {
    Row(
        Modifier.fillMaxWidth().height(104.dp).clip(RoundedCornerShape(14.dp)).background(LegacyBarbellBackground).padding(end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null ui and a null platesPerSide are handled the same way. Both the left graphic and
        // the right column's caption and alpha depend on this one value.
        val barbell = ui?.platesPerSide
        // Both branches take weight(1f), so the right column always keeps its fixed 126dp width.
        if (barbell != null) LegacyVectorBarbell(barbell, Modifier.weight(1f)) else Text("Нет точной раскладки", modifier = Modifier.weight(1f), color = LegacyText.copy(alpha = .48f), textAlign = TextAlign.Center, style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium))
        Column(Modifier.width(126.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.End) {
            // This falls back to a setup prompt when ui or its label is null. Three lines keep it
            // inside the 104dp card.
            Text(
                ui?.platesPerSideLabel ?: "Настройте гриф и блины",
                color = LegacyText.copy(alpha = if (barbell != null) .72f else .48f),
                textAlign = TextAlign.End,
                maxLines = 3,
                style = legacyMono(10.sp, FontWeight.Normal),
            )
            Text(
                if (barbell == null) "РАСКЛАДКА НЕДОСТУПНА" else "НА СТОРОНУ",
                color = LegacyText.copy(alpha = .45f),
                textAlign = TextAlign.End,
                style = legacyMono(10.sp, FontWeight.SemiBold, 1.1.sp),
            )
        }
    }
}
