package com.renrerel.aigym.feature.program.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.aiGymTypography

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.max

@Composable
private fun AssessmentPrimaryButton(
    title: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) = ActionButton(
    text = title,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
)

@Composable
private fun PrimaryOutcomeButton(
    title: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) = ActionButton(
    text = title,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
)

@Composable
private fun OutcomeTextAction(
    title: String,
    color: Color,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    Text(
        title,
        color = color.copy(alpha = .48f),
        style = outcomeInter(15, FontWeight.Medium, 20),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
            .clickable(enabled = enabled, onClick = onClick).padding(vertical = 12.dp),
    )
}

internal fun outcomeInter(size: Int, weight: FontWeight, line: Int): TextStyle =
    aiGymTypography.bodyLarge.copy(fontSize = size.sp, fontWeight = weight, lineHeight = line.sp)

private fun outcomeMetric32() = outcomeInter(32, FontWeight.Bold, 32)

private fun outcomeMono(size: Int, weight: FontWeight, line: Int) =
    outcomeInter(size, weight, line).copy(fontFamily = FontFamily.Monospace)

/**
 * Negative input shows as "0:00". Minutes are not wrapped into hours, so 125 gives "2:05" and 3600
 * gives "60:00".
 */
private fun clock(seconds: Int) = "%d:%02d".format(Locale.US, max(0, seconds) / 60, max(0, seconds) % 60)
// Rounds up, so a partly elapsed second still counts as remaining.
private fun Long.remainingSeconds() = max(0, ((this - System.currentTimeMillis() + 999) / 1000).toInt())
/**
 * Rounds half up, then drops trailing zeros. For example, 2.345 at scale 2 gives "2.35", and 2.50
 * gives "2.5".
 */
private fun Double.formatDecimal(scale: Int) = BigDecimal.valueOf(this).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
/**
 * Accepts a comma or a dot as decimal separator. Valid means above zero, at most 1000 and at most
 * two decimal places, so "1.500" fails although "1.5" passes. Empty or non-numeric text returns
 * false.
 */
private fun validManualWeight(value: String): Boolean {
    try {
        val decimal = BigDecimal(value.trim().replace(',', '.'))
        if (decimal.signum() > 0 && decimal <= BigDecimal("1000") && decimal.scale() <= 2) {
            return true
        }
    } catch (e: NumberFormatException) {
    }
    return false
}
/**
 * Unparsable text counts as zero, and the result never drops below 0.01. For example, "2,5"
 * stepped by -5 gives "0.01", and "20" stepped by 2.5 gives "22.5".
 */
private fun stepWeight(value: String, delta: Double): String {
    val current = value.trim().replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ZERO
    return current.add(BigDecimal.valueOf(delta)).max(BigDecimal("0.01")).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
