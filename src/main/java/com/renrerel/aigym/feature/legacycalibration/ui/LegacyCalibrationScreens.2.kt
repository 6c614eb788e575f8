package com.renrerel.aigym.feature.legacycalibration.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Intro screen: a scrolling body (eyebrow, title, detail, step progress, warning, technique notes)
// above a fixed block of action buttons.
@Composable
fun LegacyCalibrationIntroScreen(
    ui: LegacyCalibrationIntroUi,
    onContinue: () -> Unit,
    onRepeatLast: (() -> Unit)?,
    onSecondary: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LegacyBackground),
    ) {
        // weight(1f) gives the scrolling body only the height left after the button block, so the
        // buttons stay pinned at the bottom and only the body scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
        ) {
            LegacyEyebrow(ui.eyebrow, Modifier.padding(top = 16.dp))
            LegacyTitle(ui.title, Modifier.padding(top = 16.dp))
            LegacyDetail(ui.detail, Modifier.padding(top = 12.dp))

            Text(
                "СТУПЕНИ",
                color = LegacyText.copy(alpha = 0.45f),
                style = legacyMono(10.sp, FontWeight.Medium, 0.9.sp),
                modifier = Modifier.padding(top = if (ui.showsRestartWarning) 22.dp else 16.dp),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Every step takes an equal share of the row width after the 6dp gaps. Three steps
                // on a 316dp row get about 101dp each, and an empty list leaves the row blank.
                ui.steps.forEach { step ->
                    LegacyProgressBlock(step, Modifier.weight(1f))
                }
            }

            if (ui.showsRestartWarning) {
                LegacyWarning(
                    "Если начать заново, принятые ступени будут удалены.",
                    Modifier.padding(top = 18.dp),
                )
            }
            if (ui.showsTechniqueGuidance) {
                Column(
                    Modifier.padding(top = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    LegacyBullet("Одинаковая техника на всех ступенях")
                    LegacyBullet("Отказных повторений не делаем")
                    LegacyBullet("Отдых между ступенями 2–4 минуты")
                }
            }
        }
        // Declared after the weighted body, so this block keeps its natural height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .padding(top = 8.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            LegacyPrimaryButton(ui.primaryTitle, "legacy_calibration.intro.continue", onContinue)
            // The repeat button appears only when there is a last ordinal and a handler, so a null
            // callback hides it even when the ordinal is set.
            if (ui.repeatLastOrdinal != null && onRepeatLast != null) {
                LegacySecondaryButton(
                    "Повторить последний подход",
                    "legacy_calibration.intro.repeat_last",
                    onRepeatLast,
                )
            }
            LegacySecondaryButton(ui.secondaryTitle, "legacy_calibration.intro.secondary", onSecondary)
        }
    }
}

private val LegacyBackground = Color(0xFF0A0A0B)
private val LegacyText = Color(0xFFF4F3F1)
