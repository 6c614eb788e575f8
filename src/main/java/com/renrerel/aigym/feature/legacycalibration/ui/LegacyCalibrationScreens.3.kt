package com.renrerel.aigym.feature.legacycalibration.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography
import java.math.BigDecimal

private val LegacyBackground = Color(0xFF0A0A0B)
private val LegacyRaised = Color(0xFF111114)
private val LegacyText = Color(0xFFF4F3F1)
private val LegacyAmber = Color(0xFFF2B23E)

@Composable
fun LegacyCalibrationStepScreen(
    ordinal: Int,
    total: Int,
    loadPercentage: String,
    weightKg: BigDecimal,
    targetRepsMin: Int,
    targetRepsMax: Int,
    barbell: LegacyCalibrationBarbellUi,
    captureReady: Boolean,
    onStartRecording: () -> Unit,
    onOpenSensors: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Background comes before padding, so the colour also fills the 22dp sides and 40dp bottom
    // inset.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LegacyBackground)
            .padding(horizontal = 22.dp)
            .padding(bottom = 40.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LegacyEyebrow("КАЛИБРОВКА")
            Spacer(Modifier.weight(1f))
            // Values are inserted as given. With ordinal 2, total 5 and loadPercentage "60%", this
            // reads "СТУПЕНЬ 2 ИЗ 5 · 60%".
            LegacyEyebrow("СТУПЕНЬ $ordinal ИЗ $total · $loadPercentage")
        }

        LegacyTitle(
            "Ступень $ordinal из $total",
            Modifier.padding(top = 16.dp),
        )

        LegacyDetail(
            "Выполните ${legacyRepText(targetRepsMin, targetRepsMax)} с одинаковой техникой и максимальным намерением ускорить штангу.",
            Modifier.padding(top = 10.dp),
        )

        LegacyLoadoutCard(
            weightKg,
            barbell,
            Modifier.padding(top = 20.dp),
        )

        // Shown only while capture is not ready, so the sole path to onOpenSensors disappears once
        // captureReady turns true.
        if (!captureReady) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(LegacyRaised)
                    .clickable(onClick = onOpenSensors)
                    .padding(14.dp)
                    .testTag("legacy_calibration.step.open_sensors")
                    .semantics {
                        role = Role.Button
                        contentDescription = "Датчики не готовы — открыть настройку"
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A 5dp corner radius on a 9dp box is clamped to half its size, so it draws a
                // round dot.
                Box(Modifier.size(9.dp).background(LegacyAmber, RoundedCornerShape(5.dp)))
                Text(
                    text = "Датчики не готовы — открыть настройку",
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .weight(1f),
                    color = LegacyText.copy(alpha = 0.75f),
                    style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                )
                Text("→", color = LegacyText.copy(alpha = 0.3f), style = aiGymTypography.bodyLarge)
            }
        }

        // The weighted spacer takes the leftover height and pins the primary button to the bottom.
        // It relies on the bounded height from fillMaxSize above.
        Spacer(Modifier.weight(1f))
        // Receives captureReady, the same flag that decides whether the sensor row appears above.
        LegacyPrimaryButton(
            "Начать запись",
            "legacy_calibration.step.start_recording",
            onStartRecording,
            captureReady,
        )
    }
}
