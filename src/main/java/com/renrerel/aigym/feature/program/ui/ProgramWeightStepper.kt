/*
 * Renders a weight stepper with minus and plus buttons around the current weight in kilograms. It
 * holds no state of its own: each tap reports a clamped new value through onWeightChange, and the
 * display changes only when the caller passes that value back as weightKg. StepperButton draws
 * each button and attaches the click handler only when that direction is allowed.
 */
package com.renrerel.aigym.feature.program.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymMetric30Bold
import com.renrerel.aigym.core.design.aiGymTypography
import java.math.BigDecimal

private val StepperSurface = Color(0xFF16161A)
private val StepperText = Color(0xFFF4F3F1)

/**
 * Steps the weight by stepKg and keeps it within minimumKg..maximumKg; a step that would cross a
 * bound stops at the bound.
 */
@Composable
fun ProgramWeightStepper(
    weightKg: BigDecimal,
    minimumKg: BigDecimal,
    maximumKg: BigDecimal,
    stepKg: BigDecimal,
    enabled: Boolean,
    onWeightChange: (BigDecimal) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A direction is enabled only while the weight is strictly inside the range on that side. At
    // weightKg equal to minimumKg the minus button is inert, and at maximumKg the plus button is.
    val canDecrease = enabled && weightKg > minimumKg
    val canIncrease = enabled && weightKg < maximumKg
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(72.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(StepperSurface)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepperButton("−", "Уменьшить вес", canDecrease) {
            // Clamps at the bound. With weight 21, step 2.5 and minimum 20, subtract gives 18.5
            // and max returns 20.
            onWeightChange(weightKg.subtract(stepKg).max(minimumKg))
        }
        // stripTrailingZeros drops the scale, so 80.00 shows as 80 and 82.50 as 82.5.
        // toPlainString keeps 100.00, which stripping turns into 1E+2, printed as 100. The dot is
        // then swapped for a comma.
        Text(
            text = weightKg.stripTrailingZeros().toPlainString().replace('.', ',') + " кг",
            modifier = Modifier.weight(1f),
            color = StepperText.copy(alpha = if (enabled) 1f else 0.45f),
            style = aiGymMetric30Bold,
            textAlign = TextAlign.Center,
        )
        StepperButton("+", "Увеличить вес", canIncrease) {
            // Mirrors the minus case. 198.75 plus 2.5 with a maximum of 200 gives 200.
            onWeightChange(weightKg.add(stepKg).min(maximumKg))
        }
    }
}

@Composable
private fun StepperButton(symbol: String, label: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the Box gets no clickable modifier, so taps do nothing. The semantics still
    // report a button role with the label, and only the symbol's alpha shows the state.
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(10.dp))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .semantics { role = Role.Button; contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = symbol,
            color = StepperText.copy(alpha = if (enabled) 1f else 0.25f),
            style = aiGymTypography.bodyLarge.copy(fontSize = 28.sp, fontWeight = FontWeight.Medium),
        )
    }
}
