/*
 * Draws the training goal picker as a stateless screen. The options, the current and selected
 * goal, and the busy and failure flags all come from the caller, and every tap is handed back
 * through a callback; the only local state is whether the confirm dialog is open. Save calls
 * onSubmit directly unless a current goal exists and a different one is selected. In that case the
 * local dialog resolves through onConfirmNavigation or onDismissNavigation. Load and Retry
 * failures show an inline banner with its own retry action, while a Refresh failure opens a
 * separate dialog that offers onRefresh or onCancelConflict.
 */
package com.renrerel.aigym.feature.goal.ui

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.AiGymColors
import com.renrerel.aigym.core.design.BackChevron
import com.renrerel.aigym.core.design.aiGymTypography

/**
 * Screen-local colours for the main text, the secondary text and the error banner tint.
 */
private val GoalInk = Color(0xFF222325)
private val GoalSecondary = Color(0xFF8A8A8A)
private val GoalError = Color(0xFFF2603E)

/** Экран «Цель тренировок». */
@Composable
fun GoalSelectionScreen(
    options: List<GoalSelectionOption>,
    currentGoalName: String?,
    currentGoalTitle: String?,
    selectedGoalName: String?,
    busy: Boolean,
    failure: GoalSelectionFailure?,
    loadFailed: Boolean,
    onSelectGoal: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    onConfirmNavigation: () -> Unit,
    onDismissNavigation: () -> Unit,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    onCancelConflict: () -> Unit,
    onRetryLoad: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Changing an active goal ends the current program, so that case asks first.
    var isConfirmOpen by remember { mutableStateOf(false) }

    // The column fills the screen, and the weighted Spacer further down takes all free height,
    // which pushes the save button to the bottom.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AiGymColors.white)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Заголовок.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
        ) {
            // The chevron is aligned to CenterStart and the title to Center inside a 50dp box, so
            // the title stays centred on the screen whatever the chevron's width.
            BackChevron(
                onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart),
                color = GoalInk,
            )
            Text(
                text = "Цель тренировок",
                color = GoalInk,
                textAlign = TextAlign.Center,
                style = aiGymTypography.titleMedium.copy(
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // Only currentGoalTitle drives this line, while the "current" label on the options uses
        // currentGoalName, so the two can show or hide independently.
        if (currentGoalTitle != null) {
            Text(
                text = "Текущая цель: $currentGoalTitle",
                color = GoalSecondary,
                style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp),
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            )
        }

        // Варианты цели.
        Column(
            modifier = Modifier.padding(top = 9.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are matched by option.wire: the one equal to selectedGoalName is outlined, and
            // the one equal to currentGoalName gets the current label, so one row can be both.
            // Every row is disabled while busy.
            options.forEach { option ->
                GoalOptionRow(
                    option = option,
                    isSelected = option.wire == selectedGoalName,
                    isCurrent = option.wire == currentGoalName,
                    enabled = !busy,
                    onClick = { onSelectGoal(option.wire) },
                )
            }
        }

        Text(
            text = "После смены цели программа начнётся заново с калибровки.",
            color = GoalSecondary,
            style = aiGymTypography.bodyMedium.copy(
                fontSize = 14.sp,
                lineHeight = 20.sp,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp)
                .padding(top = 12.dp),
        )

        // loadFailed is checked first, so at most one banner shows. A Refresh failure matches
        // neither case and is shown only by the dialog at the bottom.
        when {
            loadFailed -> GoalBanner(
                text = "Не удалось загрузить цели. Проверьте подключение.",
                action = "Повторить",
                onAction = onRetryLoad,
                modifier = Modifier.testTag("goal.load_failed"),
            )
            failure == GoalSelectionFailure.Retry -> GoalBanner(
                text = "Не удалось сменить цель. Проверьте подключение.",
                action = "Повторить",
                onAction = onRetry,
                modifier = Modifier.testTag("goal.retry"),
            )
            else -> Unit
        }

        Spacer(Modifier.weight(1f))

        // Retry resends the pending request, so the plain submit stays off while it is shown.
        ActionButton(
            title = "Сохранить",
            onClick = {
                if (currentGoalName != null && selectedGoalName != currentGoalName) {
                    // The dialog is reached only with a current goal and a different selection.
                    // Example: current A and selected B opens it. With current null, or with A
                    // re-selected, onSubmit is called directly. selectedGoalName is never null
                    // here, because the button is disabled without a selection.
                    isConfirmOpen = true
                } else {
                    onSubmit()
                }
            },
            modifier = Modifier.testTag("goal.submit"),
            enabled = selectedGoalName != null && failure == null,
            loading = busy,
        )
        Spacer(Modifier.height(6.dp))
    }

    if (isConfirmOpen) {
        // Every way out of this dialog first closes it locally and then calls back: the confirm
        // button calls onConfirmNavigation, while the cancel button and an outside dismissal both
        // call onDismissNavigation. onSubmit is never called from the dialog.
        AlertDialog(
            onDismissRequest = {
                isConfirmOpen = false
                onDismissNavigation()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        isConfirmOpen = false
                        onConfirmNavigation()
                    },
                ) {
                    Text("Сменить")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        isConfirmOpen = false
                        onDismissNavigation()
                    },
                ) {
                    Text("Отмена")
                }
            },
            title = { Text("Сменить цель?") },
            text = { Text("Текущая программа будет завершена. Для новой цели понадобится калибровка.") },
        )
    }

    // This dialog is driven by failure rather than local state, so it stays open until the caller
    // changes failure. Tapping outside is treated the same as the cancel button.
    if (failure == GoalSelectionFailure.Refresh) {
        AlertDialog(
            onDismissRequest = onCancelConflict,
            confirmButton = {
                TextButton(onClick = onRefresh) {
                    Text("Обновить")
                }
            },
            dismissButton = {
                TextButton(onClick = onCancelConflict) {
                    Text("Отмена")
                }
            },
            title = { Text("Данные изменились") },
            text = { Text("Цель уже изменилась. Обновите данные и выберите цель снова.") },
        )
    }
}

/**
 * The 1.5dp border is added only for the selected row, and the font weight follows the same flag.
 */
@Composable
private fun GoalOptionRow(
    option: GoalSelectionOption,
    isSelected: Boolean,
    isCurrent: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(AiGymColors.card, shape)
            .then(if (isSelected) Modifier.border(1.5.dp, GoalInk, shape) else Modifier)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics {
                // Radio-button semantics let accessibility services announce the rows as a single
                // choice, and selected mirrors the visual outline.
                role = Role.RadioButton
                selected = isSelected
            }
            .testTag("goal.option.${option.wire}")
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = option.title,
            color = GoalInk,
            style = aiGymTypography.bodyMedium.copy(
                fontSize = 14.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
        // The spacer takes the free width, which pushes the current label to the right edge.
        Spacer(Modifier.weight(1f))
        if (isCurrent) {
            Text(
                text = "Текущая",
                color = GoalSecondary,
                style = aiGymTypography.bodyMedium.copy(fontSize = 13.sp),
            )
        }
    }
}

/**
 * The first padding sits outside the background and leaves 16dp above the tinted card; the second
 * pads the content inside it.
 */
@Composable
private fun GoalBanner(
    text: String,
    action: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row's contentDescription is set to the banner text, and mergeDescendants is false, so
    // the text and the action button remain separate accessibility nodes.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .background(GoalError.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semantics(mergeDescendants = false) { contentDescription = text },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) lets a long message wrap while the action button keeps its natural width at
        // the end.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = GoalInk,
            style = aiGymTypography.bodyMedium.copy(lineHeight = 18.sp),
        )
        TextButton(onClick = onAction) {
            Text(action, color = GoalInk)
        }
    }
}
