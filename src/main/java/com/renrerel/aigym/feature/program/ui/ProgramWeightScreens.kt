/*
 * Two full-screen weight pickers for a program set, drawn in a dark palette of their own.
 * ProgramWeightRecommendationScreen lists offered weights to choose from, and
 * ProgramWeightManualScreen sets a single weight with a stepper. Both place their content inside
 * WeightScreenFrame, which supplies the back chevron, the set counter and the heading, with a
 * scrolling middle area above the confirm button and a text action. The screens keep no state: the
 * selection and the weight arrive as parameters, every change leaves through callbacks, and isBusy
 * disables all inputs together.
 */
package com.renrerel.aigym.feature.program.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.BackChevron
import com.renrerel.aigym.core.design.aiGymTypography
import java.math.BigDecimal

/**
 * This palette is local to the weight screens and is used instead of the shared design colours.
 */
private val WeightBackground = Color(0xFF0A0A0B)
private val WeightSurface = Color(0xFF16161A)
private val WeightText = Color(0xFFF4F3F1)
private val WeightGreen = Color(0xFF6BE39A)
private val WeightMuted = Color(0xFF9D9D9D)

// The store refuses manual weights above this.
private val ManualMaximumKg = BigDecimal("300")

// Drops trailing zeros and uses a decimal comma, so 62.50 shows as "62,5".
internal fun kgText(value: BigDecimal): String =
    value.stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * Recommended weights for the next set. Options are matched to the selection by value, so 80 and
 * 80.0 kg count as the same option.
 */
@Composable
fun ProgramWeightRecommendationScreen(
    prescriptionPosition: Int,
    prescriptionCount: Int,
    e1rmKg: BigDecimal?,
    options: List<ProgramWeightOptionUi>,
    selectedId: BigDecimal?,
    recommendedId: BigDecimal?,
    isBusy: Boolean,
    onSelect: (BigDecimal) -> Unit,
    onManual: () -> Unit,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The content lambda runs in ColumnScope, so weight(1f) below lets the list take the leftover
    // height while the button and text action stay at the bottom.
    WeightScreenFrame(prescriptionPosition, prescriptionCount, onClose, modifier) {
        // Weight comes before verticalScroll, which gives the scroll a bounded height. Without the
        // weight, a long list would push the button off screen.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The estimated-max line appears only when an e1RM is known.
            e1rmKg?.let {
                Text(
                    "Расчётный максимум: ${kgText(it)} кг",
                    color = WeightText.copy(alpha = .6f),
                    style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 20.sp),
                )
            }
            // compareTo ignores scale: an option of 80.0 and a selectedId of 80 give 0 and match,
            // while equals would not. A null id never marks any row.
            options.forEach { option ->
                WeightOption(
                    option = option,
                    selected = selectedId != null && option.totalKg.compareTo(selectedId) == 0,
                    recommended = recommendedId != null && option.totalKg.compareTo(recommendedId) == 0,
                    enabled = !isBusy,
                    onClick = { onSelect(option.totalKg) },
                )
            }
        }
        // Confirm needs both an idle state and a selected weight.
        ActionButton(
            title = "Подтвердить вес",
            onClick = onConfirm,
            modifier = Modifier.padding(top = 12.dp),
            enabled = !isBusy && selectedId != null,
        )
        // Going to manual entry is blocked only while busy, not by the current selection.
        WeightTextAction("Указать вес вручную", onManual, enabled = !isBusy)
    }
}

/**
 * Manual weight for the next set, stepped by the plate increment from the bar mass up to the
 * manual maximum.
 */
@Composable
fun ProgramWeightManualScreen(
    prescriptionPosition: Int,
    prescriptionCount: Int,
    plannedKg: BigDecimal,
    recommendationKg: BigDecimal?,
    recommendationReason: String?,
    weightKg: BigDecimal?,
    barMassKg: BigDecimal,
    plateIncrementKg: BigDecimal,
    isBusy: Boolean,
    onWeightChange: (BigDecimal) -> Unit,
    onConfirm: () -> Unit,
    onReset: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    WeightScreenFrame(prescriptionPosition, prescriptionCount, onClose, modifier) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The planned weight is always shown as the reference line.
            Text(
                "По плану: ${kgText(plannedKg)} кг",
                color = WeightText.copy(alpha = .6f),
                style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 20.sp),
            )
            // The recommendation is shown in green so it stands apart from the planned line.
            recommendationKg?.let {
                Text(
                    "Рекомендация: ${kgText(it)} кг",
                    color = WeightGreen,
                    style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 20.sp),
                )
            }
            // The reason is shown only when given, and independently of whether a recommendation
            // weight exists.
            recommendationReason?.let {
                Text(
                    it,
                    color = WeightText.copy(alpha = .6f),
                    style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 20.sp),
                )
            }
            // With a null weightKg the stepper starts from the planned weight. It moves by the
            // plate increment between the bar mass and 300 kg, for example 20 kg bar and 2.5 kg
            // step give 20, 22.5, 25.
            ProgramWeightStepper(
                weightKg = weightKg ?: plannedKg,
                minimumKg = barMassKg,
                maximumKg = ManualMaximumKg,
                stepKg = plateIncrementKg,
                enabled = !isBusy,
                onWeightChange = onWeightChange,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        // Confirm stays disabled while weightKg is null, even though the stepper already shows the
        // planned fallback. A stepper change has to come back through weightKg first.
        ActionButton(
            title = "Подтвердить вес",
            onClick = onConfirm,
            modifier = Modifier.padding(top = 12.dp),
            enabled = !isBusy && weightKg != null,
        )
        // The label names what reset returns to. A recommendation, when present, wins over the
        // plan; which weight onReset actually restores is up to the caller.
        WeightTextAction(
            if (recommendationKg != null) "Вернуть рекомендованный вес" else "Вернуть вес по плану",
            onReset,
            enabled = !isBusy,
        )
    }
}

@Composable
private fun WeightScreenFrame(
    prescriptionPosition: Int,
    prescriptionCount: Int,
    onClose: () -> Unit,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The frame has no top padding; the header row adds its own 8dp instead.
    Column(
        modifier
            .fillMaxSize()
            .background(WeightBackground)
            .padding(start = 22.dp, end = 22.dp, bottom = 40.dp),
    ) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            BackChevron(onClose, color = WeightText)
            // The counter prints both numbers as given, with no range check.
            Text(
                "ПОДХОД $prescriptionPosition ИЗ $prescriptionCount",
                color = WeightText.copy(alpha = .48f),
                style = aiGymTypography.bodyMedium.copy(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 14.sp,
                ),
            )
        }
        Text(
            "Вес подхода",
            modifier = Modifier.padding(top = 8.dp),
            color = WeightText,
            style = aiGymTypography.headlineLarge,
        )
        // Content is placed straight into this Column, so the weights used by the screens divide
        // this column's height.
        content()
    }
}

// Selectable row with a radio-style indicator, the total weight, the reason and the plates per side.
@Composable
private fun WeightOption(
    option: ProgramWeightOptionUi,
    selected: Boolean,
    recommended: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The clip comes before background and clickable, so the ripple keeps the rounded shape. The
    // padding comes after clickable, so the padded edge is tappable too.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(WeightSurface)
            .clickable(enabled = enabled, onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring turns green and gets an inner dot only when selected; otherwise it stays a
        // muted empty circle.
        Box(Modifier.size(18.dp).border(2.dp, if (selected) WeightGreen else WeightMuted, CircleShape), contentAlignment = Alignment.Center) {
            if (selected) Box(Modifier.size(8.dp).clip(CircleShape).background(WeightGreen))
        }
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${kgText(option.totalKg)} кг",
                    color = WeightText,
                    style = aiGymTypography.bodyLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
                )
                // The badge depends only on the recommended id, so a recommended row can be
                // unselected.
                if (recommended) {
                    Text(
                        "рекомендуем",
                        modifier = Modifier.padding(start = 8.dp),
                        color = WeightGreen,
                        style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
                    )
                }
            }
            Text(
                option.reason,
                modifier = Modifier.padding(top = 4.dp),
                color = WeightText.copy(alpha = .48f),
                style = aiGymTypography.bodyMedium.copy(fontSize = 13.sp, lineHeight = 17.sp),
            )
            // A blank plate summary hides the per-side line completely.
            if (option.plateSummary.isNotBlank()) {
                Text(
                    "На сторону: ${option.plateSummary}",
                    modifier = Modifier.padding(top = 2.dp),
                    color = WeightText.copy(alpha = .48f),
                    style = aiGymTypography.bodyMedium.copy(fontSize = 13.sp, lineHeight = 17.sp),
                )
            }
        }
    }
}

@Composable
private fun WeightTextAction(title: String, onClick: () -> Unit, enabled: Boolean) {
    // A disabled action is drawn dimmer at alpha .25 instead of .48. heightIn keeps the touch
    // target at least 44dp, and clickable before padding makes the padded area tappable.
    Text(
        title,
        color = WeightText.copy(alpha = if (enabled) .48f else .25f),
        style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
            .clickable(enabled = enabled, onClick = onClick).padding(vertical = 12.dp),
    )
}
