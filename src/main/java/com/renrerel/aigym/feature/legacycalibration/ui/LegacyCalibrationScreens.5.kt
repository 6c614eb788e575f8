package com.renrerel.aigym.feature.legacycalibration.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.program.ui.kgText
import java.math.BigDecimal

private val LegacyBackground = Color(0xFF0A0A0B)
private val LegacySurface = Color(0xFF16161A)
private val LegacySurfaceHigh = Color(0xFF262A30)
private val LegacyText = Color(0xFFF4F3F1)
private val LegacyTextMuted = Color(0xFF9C9DA3)
private val LegacyGreen = Color(0xFF6BE39A)

@Composable
fun LegacyCalibrationCompletedScreen(
    calculated1RmKg: BigDecimal?,
    lower1RmKg: BigDecimal?,
    upper1RmKg: BigDecimal?,
    totalSteps: Int,
    isStarting: Boolean,
    onContinueToTraining: () -> Unit,
    modifier: Modifier = Modifier
) {
    // background is applied before the paddings, so it fills the whole screen while the content is
    // inset.
    Column(
        modifier = modifier.fillMaxSize().background(LegacyBackground).padding(horizontal = 22.dp).padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LegacyEyebrow("КАЛИБРОВКА", Modifier.padding(top = 16.dp))
        LegacyTitle("Калибровка\nзавершена", Modifier.padding(top = 16.dp))
        LegacyDetail(
            "Все ступени приняты сервером. Построен индивидуальный профиль сила–скорость.",
            Modifier.padding(top = 12.dp),
        )
        // clip comes before background so the surface gets rounded corners. The trailing padding
        // then insets the contents 18dp inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(LegacySurface)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A null calculated value replaces the whole value block with an explanatory note.
            if (calculated1RmKg != null) {
	                Text(
	                    "РАСЧЁТНЫЙ МАКСИМУМ",
                    color = LegacyText.copy(alpha = 0.45f),
                    style = legacyMono(size = 10.sp, weight = FontWeight.Medium, tracking = 0.9.sp),
                )
                Row(verticalAlignment = Alignment.Bottom) {
	                    Text(
	                        kgText(calculated1RmKg),
                        color = LegacyText,
                        style = aiGymTypography.headlineLarge.copy(fontSize = 44.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1.5).sp),
                    )
                    // With bottom alignment, the 7dp bottom padding lifts the smaller unit label
                    // off the row's bottom edge.
                    Text(
                        "кг",
                        modifier = Modifier.padding(start = 7.dp, bottom = 7.dp),
                        color = LegacyText.copy(alpha = 0.55f),
                        style = aiGymTypography.bodyMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
	                // The range line appears only when both bounds are present. It sits inside the
	                // calculated-value branch, so it never shows without a calculated value.
	                if (lower1RmKg != null && upper1RmKg != null) {
	                    Text(
                        "Диапазон: ${kgText(lower1RmKg)}–${kgText(upper1RmKg)} кг",
                        color = LegacyText.copy(alpha = 0.6f),
                        style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                    )
                }
            } else {
                Text(
                    "Расчётный максимум появится после подтверждённой попытки 1ПМ на экране «История».",
                    color = LegacyText.copy(alpha = 0.65f),
                    style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // coerceAtLeast(1) keeps at least one bar on screen. A totalSteps of zero or below
            // still draws a single full-width bar. Each bar has weight 1f, so 4 steps give four
            // equal bars with three 6dp gaps.
            repeat(totalSteps.coerceAtLeast(1)) { Box(Modifier.weight(1f).height(6.dp).background(LegacyGreen, RoundedCornerShape(3.dp))) }
        }
        // The weighted Spacer takes all leftover height in the full-size Column, which pushes the
        // button to the bottom edge.
        Spacer(Modifier.weight(1f))
        // While isStarting is true the button is disabled and shows its loading label instead of
        // the given text.
        LegacyPrimaryButton(
            "К первой тренировке",
            "legacy_calibration.completed.continue",
            onContinueToTraining,
            !isStarting,
            isStarting,
        )
    }
}

@Composable
private fun LegacyEyebrow(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = LegacyGreen, style = legacyMono(size = 11.sp, weight = FontWeight.Medium, tracking = 2.sp))
}

@Composable
private fun LegacyTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = LegacyText,
        style = aiGymTypography.headlineLarge.copy(fontSize = 28.sp, lineHeight = 32.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1).sp),
    )
}

@Composable
private fun LegacyDetail(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = LegacyTextMuted,
        style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 21.sp),
    )
}

/**
 * Arguments are positional at the call site, in this order: text, tag, click, enabled, loading.
 */
@Composable
private fun LegacyPrimaryButton(text: String, testTag: String, onClick: () -> Unit, enabled: Boolean, loading: Boolean) {
    Button(
        onClick = { onClick() },
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(56.dp).then(Modifier.testTag(testTag)),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = LegacyText, disabledContainerColor = LegacySurfaceHigh, disabledContentColor = LegacyText.copy(alpha = 0.45f)),
        contentPadding = PaddingValues(0.dp),
    ) {
	        Text(
	            if (loading) "Если нужно, привет!" else text,
            style = legacyMono(size = 13.sp, weight = FontWeight.SemiBold, tracking = 0.3.sp),
        )
    }
}

/**
 * Keeps the bodySmall base style but forces the monospace family, with the given size, weight and
 * letter spacing.
 */
private fun legacyMono(size: androidx.compose.ui.unit.TextUnit, weight: FontWeight, tracking: androidx.compose.ui.unit.TextUnit) =
    aiGymTypography.bodySmall.copy(fontFamily = FontFamily.Monospace, fontSize = size, fontWeight = weight, letterSpacing = tracking)
