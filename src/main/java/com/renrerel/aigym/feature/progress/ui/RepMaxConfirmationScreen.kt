/*
 * Renders a stateless screen on which the user confirms a set: they pick a rep count from 1 to 5
 * and tick a near-failure declaration before confirming. The composable only reads detectedReps,
 * confirmedReps and nearFailureDeclared. Every change is reported through onRepsChange or
 * onNearFailureChange, so the caller must pass the new values back in before a selection appears.
 * The enabled and busy flags make the rep boxes and the checkbox ignore taps. The confirm action
 * also needs a chosen count and a ticked declaration. RepChoice draws one count option and
 * NearFailureDeclaration draws the checkbox row.
 */
package com.renrerel.aigym.feature.progress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography

@Composable
fun RepMaxConfirmationScreen(
    detectedReps: Int?,
    confirmedReps: Int?,
    nearFailureDeclared: Boolean,
    onRepsChange: (Int) -> Unit,
    onNearFailureChange: (Boolean) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    enabled: Boolean = true,
    busy: Boolean = false,
    message: String? = null,
    modifier: Modifier = Modifier,
) {
    // The label embeds the chosen count: confirmedReps = 3 puts 3 into the text. A null count
    // falls back to a generic prompt without a number.
    val confirmLabel = confirmedReps?.let { "Подтвердить $it повтора" }
        ?: "Подтвердите повторения"

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .fillMaxSize()
            .background(RepMaxDark.background)
            .padding(start = 22.dp, top = 16.dp, end = 22.dp, bottom = 40.dp),
    ) {
        RepMaxCaption("ПОДТВЕРЖДЕНИЕ ПОПЫТКИ")

        Text(
            text = "Подтвердите\nповторения",
            color = RepMaxDark.text,
            style = aiGymTypography.headlineLarge.copy(
                fontWeight = FontWeight.Bold,
                fontSize = 30.sp,
                letterSpacing = (-0.9).sp,
                lineHeight = 36.sp,
            ),
            modifier = Modifier.padding(top = 16.dp),
        )

        // A null message emits no text at all, so the following content moves up instead of
        // leaving a blank gap.
        message?.let {
            Text(
                text = it,
                color = RepMaxDark.secondary,
                style = aiGymTypography.bodyMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        // The detected count appears only as hint text and never preselects a box. For example,
        // detectedReps = 4 with confirmedReps = null leaves all five boxes unselected.
        Text(
            text = detectedReps?.let {
                "Датчики зафиксировали $it повторения. Укажите фактическое число."
            } ?: "Укажите фактическое число завершённых повторений.",
            color = RepMaxDark.secondary,
            style = aiGymTypography.bodyLarge.copy(fontSize = 15.sp, lineHeight = 19.sp),
            modifier = Modifier.padding(top = 10.dp),
        )

        // The five boxes share the width equally through weight(1f), and only the values 1 to 5
        // can be chosen here.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp),
        ) {
            (1..5).forEach { reps ->
                RepChoice(
                    reps = reps,
                    selected = confirmedReps == reps,
                    onClick = { if (enabled && !busy) onRepsChange(reps) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // The same enabled/busy guard as the rep boxes applies here. Because the toggle is driven
        // by nearFailureDeclared, the box only changes when the caller feeds the new value back.
        NearFailureDeclaration(
            checked = nearFailureDeclared,
            onCheckedChange = { if (enabled && !busy) onNearFailureChange(it) },
            modifier = Modifier.padding(top = 18.dp),
        )

        // This fixed gap keeps a minimum distance when the content nearly fills the screen.
        Spacer(Modifier.height(16.dp))

        // This weighted spacer takes the leftover height and pushes the actions to the bottom. It
        // works because the outer Column fills the whole screen.
        Spacer(Modifier.weight(1f))

        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The button is enabled only when all four conditions hold. For example, declaration
            // ticked, count 2, enabled true and busy false gives an active button, and any one of
            // them failing disables it. The test tag lets UI tests find this button.
            RepMaxPrimaryAction(
                title = confirmLabel,
                enabled = nearFailureDeclared && confirmedReps != null && enabled && !busy,
                onClick = onConfirm,
                modifier = Modifier.testTag("rep_max.confirm.submit"),
            )
            // Cancel does not need a chosen count or the declaration; only enabled and busy block
            // it.
            RepMaxSecondaryAction(
                title = "Отмена",
                enabled = enabled && !busy,
                onClick = onCancel,
            )
        }
    }
}

/**
 * Draws one count option; when selected, the background and text colours swap so the choice stands
 * out.
 */
@Composable
private fun RepChoice(
    reps: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .height(52.dp)
            .background(
                color = if (selected) RepMaxDark.text else RepMaxDark.surface,
                shape = RoundedCornerShape(12.dp),
            )
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = false) {
                // The Button role and selected state let accessibility services announce each
                // option and whether it is chosen.
                this.role = Role.Button
                this.contentDescription = "$reps повторений"
                this.selected = selected
            },
    ) {
        Text(
            text = reps.toString(),
            color = if (selected) RepMaxDark.background else RepMaxDark.text,
            style = aiGymTypography.bodyLarge.copy(
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            ),
        )
    }
}

/**
 * Draws the whole declaration row as one toggleable target, so tapping the text also toggles it.
 * The small box is only a visual indicator.
 */
@Composable
private fun NearFailureDeclaration(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .background(RepMaxDark.surface, RoundedCornerShape(16.dp))
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            )
            .padding(18.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = "Подход выполнен близко к пределу"
            },
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(22.dp)
                .border(
                    width = 1.5.dp,
                    color = if (checked) RepMaxDark.green else RepMaxDark.disabled,
                    shape = RoundedCornerShape(3.dp),
                )
                .background(
                    color = if (checked) RepMaxDark.green else Color.Transparent,
                    shape = RoundedCornerShape(3.dp),
                ),
        ) {
            // The check mark is drawn only when checked, in the background colour, so it shows
            // against the green fill.
            if (checked) {
                Text(
                    text = "✓",
                    color = RepMaxDark.background,
                    style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
        Text(
            text = "Подтверждаю, что подход был выполнен близко к пределу (запас 0–1 повтор)",
            color = RepMaxDark.text.copy(alpha = 0.80f),
            style = aiGymTypography.bodyMedium.copy(fontSize = 13.5.sp, lineHeight = 16.5.sp),
            modifier = Modifier.weight(1f),
        )
    }
}
