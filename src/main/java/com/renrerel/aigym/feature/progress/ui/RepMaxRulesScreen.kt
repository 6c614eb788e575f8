/*
 * Shows the rules screen for a single max-effort attempt, shown before recording starts: a
 * caption, a title, an optional status message, instructions, a weight input, three rule bullets
 * and two actions pinned to the bottom. The screen holds no state of its own. The weight comes in
 * as weightKg and every edit goes out through onWeightChange, so the caller must pass the new
 * value back in. The enabled and busy flags together decide whether the user can interact.
 */
package com.renrerel.aigym.feature.progress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography

import java.math.BigDecimal

/** Правила подхода (перед записью). */
@Composable
fun RepMaxRulesScreen(
    weightKg: BigDecimal,
    onWeightChange: (BigDecimal) -> Unit,
    onStartRecording: () -> Unit,
    onCancel: () -> Unit,
    enabled: Boolean = true,
    busy: Boolean = false,
    message: String? = null,
    modifier: Modifier = Modifier,
) {
    // Either flag alone locks the screen. For example, enabled=true with busy=true still locks it.
    // The result disables the weight input and both buttons.
    val inputsLocked = !enabled || busy

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(RepMaxDark.background)
            .padding(start = 22.dp, top = 16.dp, end = 22.dp, bottom = 40.dp),
    ) {
        RepMaxCaption("ОТДЕЛЬНАЯ ПОПЫТКА")
        Text(
            text = "Попытка на\nмаксимум",
            color = RepMaxDark.text,
            style = aiGymTypography.headlineLarge.copy(
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.9).sp,
                lineHeight = 36.sp,
            ),
            modifier = Modifier.padding(top = 16.dp),
        )
        // The message appears between the title and the instructions only when it is non-null.
        // When it is null, the instructions keep their own 10dp top padding.
        if (message != null) {
            Text(
                text = message,
                color = RepMaxDark.secondary,
                style = aiGymTypography.bodyMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        Text(
            text = "Выполните один подход с весом 80–90% от расчётного максимума. Подход должен быть выполнен почти до предела.",
            color = RepMaxDark.secondary,
            style = aiGymTypography.bodyLarge.copy(
                fontSize = 15.sp,
                lineHeight = 19.sp,
            ),
            modifier = Modifier.padding(top = 10.dp),
        )
        // The input is controlled. It shows weightKg as given and does not keep edits unless the
        // caller updates the value after onWeightChange.
        RepMaxWeightInput(
            weightKg = weightKg,
            onWeightChange = onWeightChange,
            enabled = !inputsLocked,
            modifier = Modifier.padding(top = 20.dp),
        )
        Column(
            modifier = Modifier.padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            RepMaxRuleBullet("До 5 повторений в подходе")
            RepMaxRuleBullet("Останавливаемся с запасом 0–1 повтор")
            RepMaxRuleBullet("До полного отказа не доходим")
        }
        Spacer(Modifier.height(16.dp))
        // This weighted spacer takes all remaining height and pushes the actions to the bottom.
        // The fixed 16dp spacer above it keeps a minimum gap when the content fills the screen.
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            RepMaxPrimaryAction(
                title = "Начать запись",
                enabled = !inputsLocked,
                onClick = onStartRecording,
                modifier = Modifier.testTag("rep_max.rules.start"),
            )
            RepMaxSecondaryAction(
                title = "Отмена",
                enabled = !inputsLocked,
                onClick = onCancel,
            )
        }
    }
}

/**
 * Draws a green 9dp dot beside a rule line. Top alignment and the 5dp offset keep the dot level
 * with the first text line when the text wraps.
 */
@Composable
private fun RepMaxRuleBullet(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .padding(top = 5.dp)
                .size(9.dp)
                .background(RepMaxDark.green, CircleShape),
        )
        // The rule text uses the main text colour at 65% alpha, so it appears dimmer than the
        // title.
        Text(
            text = text,
            color = RepMaxDark.text.copy(alpha = 0.65f),
            style = aiGymTypography.bodyMedium.copy(
                fontSize = 14.5.sp,
                lineHeight = 17.5.sp,
            ),
        )
    }
}
