package com.renrerel.aigym.feature.legacycalibration.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.program.ui.ProgramWeightStepper
import java.math.BigDecimal

private val LegacyBackground = Color(0xFF0A0A0B)
private val LegacySurface = Color(0xFF16161A)
private val LegacyRaised = Color(0xFF111114)
private val LegacyText = Color(0xFFF4F3F1)
private val LegacyGreen = Color(0xFF6BE39A)
private val LegacyAmber = Color(0xFFF2B23E)
private val LegacyCritical = Color(0xFFF2603E)
private val LegacyDarkButton = Color(0xFF1C1C21)
private val LegacyBarbellBackground = Color(0xFF0E0E11)

/**
 * Start screen for calibration: the user sets a one-rep maximum and either continues with it or
 * postpones.
 */
@Composable
fun LegacyCalibrationStartScreen(
    initialKg: BigDecimal,
    plateStepKg: BigDecimal,
    onStart: (BigDecimal) -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on initialKg, so a new initial value from the caller discards any value the user has
    // already picked. The chosen weight lives only here until "Продолжить" hands it out.
    var valueKg by remember(initialKg) { mutableStateOf(initialKg) }
    // Background is applied before the paddings, so it also fills the padded margins.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LegacyBackground)
            .padding(horizontal = 22.dp)
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LegacyEyebrow(
            "КАЛИБРОВКА",
            Modifier.padding(top = 16.dp),
        )
        LegacyTitle(
            "Ваш максимум\nна 1 повтор",
            Modifier.padding(top = 16.dp),
        )
        LegacyDetail(
            "Укажите максимальный вес, который можете один раз поднять с правильной техникой. Поднимать максимум во время калибровки не потребуется.",
            Modifier.padding(top = 12.dp),
        )
        // The weight is bounded to 1–1000 kg and changes in plateStepKg increments. Arguments are
        // positional, so their order must follow the stepper's parameters.
        ProgramWeightStepper(
            valueKg,
            BigDecimal.ONE,
            BigDecimal("1000"),
            plateStepKg,
            true,
            { value -> valueKg = value },
            Modifier.padding(top = 22.dp),
        )
        // Falls back to the empty 20 kg bar when the user does not know their maximum.
        Text(
            text = "Не знаю — начать с пустого грифа 20 кг",
            modifier = Modifier
                .padding(top = 16.dp)
                .clickable { valueKg = BigDecimal("20") }
                .testTag("legacy_calibration.start.unknown_1rm")
                .semantics {
                    // Marks the clickable text as a button for accessibility services.
                    role = Role.Button
                    contentDescription = "Не знаю — начать с пустого грифа 20 кг"
                },
            color = LegacyGreen,
            style = aiGymTypography.bodyMedium.copy(
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
        // Takes all spare height, pinning the buttons to the bottom; this relies on fillMaxSize
        // above.
        Spacer(Modifier.weight(1f))
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Passes the current value, not initialKg, and tapping the 20 kg text alone never
            // calls onStart.
            LegacyPrimaryButton(
                "Продолжить",
                "legacy_calibration.start.continue",
                { onStart(valueKg) },
            )
            LegacySecondaryButton(
                "Позже",
                "legacy_calibration.start.later",
                onLater,
            )
        }
    }
}
