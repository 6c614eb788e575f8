/*
 * Small Compose pieces for the equipment editor: captions, action buttons, a weight stepper, an
 * error banner and kilogram text formatting. Each one takes its colours from EquipmentDark and
 * copies an aiGymTypography style with its own size and weight. The stepper only shows a value and
 * passes taps on to the caller, which owns the weight and decides what each tap does to it. When
 * disabled, the stepper removes its click handlers instead of changing how it looks.
 */
package com.renrerel.aigym.feature.settings.equipment.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.aiGymTypography
import kotlin.math.abs

/** Uppercase monospaced caption line. */
@Composable
internal fun EquipmentCaption(text: String, tracking: Float = 0.9f) {
    // The tracking value becomes letterSpacing in sp, so the default gives 0.9sp between the
    // uppercased letters.
    Text(
        text = text.uppercase(),
        color = EquipmentDark.caption,
        style = aiGymTypography.bodyMedium.copy(
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            letterSpacing = tracking.sp,
        ),
    )
}

@Composable
internal fun EquipmentPrimaryAction(title: String, enabled: Boolean, onClick: () -> Unit) {
    // The enabled flag is passed straight through, so ActionButton decides how a disabled button
    // looks and behaves.
    ActionButton(
        title = title,
        onClick = onClick,
        enabled = enabled,
    )
}

@Composable
internal fun EquipmentSecondaryAction(title: String, onClick: () -> Unit) {
    // The whole 44dp full-width box is the tap target, and there is no enabled flag, so it can
    // always be clicked.
    Box(
        modifier = Modifier.fillMaxWidth().height(44.dp).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = EquipmentDark.text.copy(alpha = 0.48f),
            style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/** Weight value with decrease/increase buttons; tapping the value opens the editor. */
@Composable
internal fun WeightStepper(value: Double, enabled: Boolean, onDecrease: () -> Unit, onIncrease: () -> Unit, onEdit: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(EquipmentDark.surface, RoundedCornerShape(16.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepButton("−", enabled, onDecrease)
        // weight(1f) gives the value box all the width left between the two 46dp step buttons. Its
        // click handler is attached only when enabled is true.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(46.dp)
                .background(Color(0xFF0E0E11), RoundedCornerShape(14.dp))
                .then(if (enabled) Modifier.clickable(onClick = onEdit) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The value is formatted with formatWeightKg, so 62.5 shows as "62,5" and 80.0
                // shows as "80".
                Text(
                    text = value.formatWeightKg(),
                    color = EquipmentDark.text,
                    style = aiGymTypography.bodyLarge.copy(fontFamily = FontFamily.Monospace, fontSize = 22.sp, fontWeight = FontWeight.Bold),
                )
                Text(
                    text = "кг",
                    color = EquipmentDark.text.copy(alpha = 0.5f),
                    style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp),
                )
            }
        }
        StepButton("+", enabled, onIncrease)
    }
}

@Composable
private fun StepButton(symbol: String, enabled: Boolean, onClick: () -> Unit) {
    // As with the value box, clickable is added only when enabled is true, so a disabled button
    // looks the same but ignores taps.
    Box(
        modifier = Modifier
            .size(46.dp)
            .border(1.5.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(14.dp))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(symbol, color = EquipmentDark.text, style = aiGymTypography.bodyLarge.copy(fontSize = 22.sp, fontWeight = FontWeight.SemiBold))
    }
}

/** Error message on a tinted background with a red dot. */
@Composable
internal fun EquipmentErrorBanner(message: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(EquipmentDark.critical.copy(alpha = 0.10f), RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The row aligns to the top, so the 5dp top padding moves the 9dp dot down to sit beside
        // the first line of the message.
        Box(
            Modifier
                .padding(top = 5.dp)
                .size(9.dp)
                .background(EquipmentDark.critical, androidx.compose.foundation.shape.CircleShape),
        )
        Text(
            message,
            color = EquipmentDark.text.copy(alpha = 0.75f),
            style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp),
        )
    }
}

/** Whole kilos without decimals; otherwise the decimal point becomes a comma. */
internal fun Double.formatPlateKg(): String = if (this % 1.0 == 0.0) this.toInt().toString() else this.toString().replace('.', ',')

/** Rounds to one decimal; whole kg drop the fraction, others use a decimal comma. */
internal fun Double.formatWeightKg(): String {
    // halves actually holds tenths of a kilo, rounded by Math.rint. For example, 62.46 gives 624.6
    // and rounds to 625. Exact halves round to the even neighbour, so 22.5 becomes 22.
    val halves = Math.rint(this * 10.0).toInt()
    val whole = halves / 10
    // Kotlin's % takes the sign of the dividend, so abs keeps the decimal digit from printing with
    // a minus sign.
    val fraction = abs(halves % 10)
    // A zero tenth drops the comma part. For example, 80.04 becomes 800 tenths and prints as "80",
    // while 625 tenths prints as "62,5".
    return if (fraction == 0) whole.toString() else "$whole,$fraction"
}
