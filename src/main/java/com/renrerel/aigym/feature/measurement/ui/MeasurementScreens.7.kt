package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Ink = MeasurementVisualStyle.Ink
private val Secondary = MeasurementVisualStyle.Secondary
/**
 * Any source not listed falls back to the generic device label.
 */
private fun sourceLabel(source: String) = when (source) {
    MeasurementSource.Manual -> "Ручной ввод"
    MeasurementSource.Smart -> "Smart"
    MeasurementSource.Huawei -> "Huawei Health"
    else -> "Устройство"
}
/**
 * Children are spaced 12.dp apart inside a 28.dp rounded border.
 */
@Composable fun Card(modifier: Modifier = Modifier, padding: Dp = 24.dp, content: @Composable ColumnScope.() -> Unit) { Column(modifier.fillMaxWidth().background(Card, RoundedCornerShape(28.dp)).border(1.dp, Border, RoundedCornerShape(28.dp)).padding(padding), verticalArrangement = Arrangement.spacedBy(12.dp), content = content) }
/**
 * Line height is 1.35 times the size, e.g. body(15) gives 20.25sp.
 */
fun body(size: Int, weight: FontWeight? = null) = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontSize = size.sp,
    fontWeight = weight,
    lineHeight = (size * 1.35f).sp,
)
/**
 * When disabled, the fill fades to 20% alpha and the text turns Ink so it stays readable;
 * clickable(enabled) drops taps.
 */
@Composable fun Primary(text: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) = Box(modifier.fillMaxWidth().background(if (enabled) Ink else Ink.copy(alpha = 0.2f), RoundedCornerShape(24.dp)).border(1.dp, Ink, RoundedCornerShape(24.dp)).clickable(enabled, onClick = onClick).padding(vertical = 16.dp), contentAlignment = Alignment.Center) { Text(text, color = if (enabled) Color.White else Ink, style = body(15)) }
@Composable fun SecondaryButton(text: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) = Box(modifier.fillMaxWidth().border(1.dp, Ink.copy(alpha = if (enabled) 1f else 0.3f), RoundedCornerShape(24.dp)).clickable(enabled, onClick = onClick).padding(vertical = 16.dp), contentAlignment = Alignment.Center) { Text(text, color = if (enabled) Ink else Ink.copy(alpha = 0.3f), style = body(15)) }

@Composable private fun InterruptedRecordingCard(interrupted: MeasurementRecordingPresentation.Interrupted) {
    Card {
        Text("Прерванная запись", color = Ink, style = body(17, FontWeight.SemiBold))
        Text(if (interrupted.rawAvailable) "Запись была прервана. Сохраните её на устройстве или удалите, прежде чем начать новый подход." else "Файл прерванной записи не найден на устройстве. Удалите запись, чтобы продолжить.", color = Secondary, style = body(15))
        interrupted.message?.let { Text(it, color = Secondary, style = body(15)) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Saving needs the raw file and no running operation. Deleting only needs no running
            // operation, so a record whose file is gone can still be cleared.
            Primary("Сохранить", interrupted.rawAvailable && !interrupted.busy, interrupted.onSave, Modifier.weight(1f))
            SecondaryButton("Удалить", !interrupted.busy, interrupted.onDiscard, Modifier.weight(1f))
        }
    }
}

@Composable private fun PendingRecording(pending: MeasurementRecordingPresentation.Pending, onRetry: (() -> Unit)?) {
    Card {
        // CHECKING and FAILED are about checking for saved records; every other state means a set
        // is already held on the device.
        Text(if (pending == MeasurementRecordingPresentation.Pending.CHECKING || pending == MeasurementRecordingPresentation.Pending.FAILED) "Проверка записей" else "Подход сохранён на устройстве", color = Ink, style = body(17, FontWeight.SemiBold))
        Text(
            when (pending) {
                MeasurementRecordingPresentation.Pending.PERSISTENCE_FAILED -> "Не удалось сохранить запись на устройстве. Повторите сохранение."
                MeasurementRecordingPresentation.Pending.STOP_FAILED -> "Не удалось завершить запись. Проверьте датчики и повторите действие."
                MeasurementRecordingPresentation.Pending.TERMINAL -> "Сервер не принял запись. Она сохранена на устройстве; автоматической повторной отправки не будет."
                MeasurementRecordingPresentation.Pending.CHECKING -> "Проверяем сохранённые подходы на устройстве."
                MeasurementRecordingPresentation.Pending.FAILED -> "Не удалось проверить сохранённые подходы. Повторите проверку."
                MeasurementRecordingPresentation.Pending.RETRYABLE -> "Отправьте его перед следующим подходом или завершением тренировки."
            },
            color = Secondary,
            style = body(15),
        )
        // Retry is hidden for TERMINAL, since the server rejected the record and it is never
        // resent, and for CHECKING, while a check is still running. A null onRetry hides it for
        // every state.
        if (onRetry != null && pending != MeasurementRecordingPresentation.Pending.TERMINAL && pending != MeasurementRecordingPresentation.Pending.CHECKING) {
            Primary(
                when (pending) {
                    MeasurementRecordingPresentation.Pending.PERSISTENCE_FAILED -> "Повторить сохранение"
                    MeasurementRecordingPresentation.Pending.STOP_FAILED -> "Восстановить запись"
                    MeasurementRecordingPresentation.Pending.FAILED -> "Повторить проверку"
                    else -> "Повторить отправку"
                },
                enabled = true,
                onClick = onRetry,
            )
        }
    }
}
