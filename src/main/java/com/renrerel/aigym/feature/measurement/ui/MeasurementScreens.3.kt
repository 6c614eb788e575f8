package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import com.renrerel.aigym.core.design.BackChevron
import com.renrerel.aigym.feature.measurement.MeasurementSessionRead
import com.renrerel.aigym.feature.measurement.MeasurementSetRead
import com.renrerel.aigym.feature.measurement.MeasurementState
import java.util.Locale

// Session screen content: the summary card, the list of recorded sets, the
// pending and interrupted recording states, and the action buttons.
@Composable
private fun ColumnScope.sessionScreenContent(
    read: MeasurementSessionRead,
    onDone: () -> Unit,
    onBack: () -> Unit,
    presentation: MeasurementRecordingPresentation?,
    state: MeasurementState,
    onRefresh: () -> Unit,
    onPrepareSet: () -> Unit,
    onFinish: () -> Unit,
    onSetClick: (MeasurementSetRead) -> Unit,
) {
    // A completed session leaves through onDone, the same action as the "Готово" button.
    BackChevron(if (read.status == "COMPLETED") onDone else onBack)
    Title(read.name)
    Text(
        text = sessionExerciseTitle(read) + " · " + (
            if (read.status == "ACTIVE") "Тренировка открыта" else "Тренировка завершена"
        ),
        color = Secondary,
        style = body(17),
    )
    presentation?.interrupted?.let { InterruptedRecordingCard(it) }

    Card {
        Row(Modifier.fillMaxWidth()) {
            Metric("Подходы", read.setCount.toString())
            Spacer(Modifier.weight(1f))
            Metric("Повторы", read.totalReps.toString())
            Spacer(Modifier.weight(1f))
            // Locale.US keeps the decimal point fixed whatever the device locale. Tonnage is
            // rounded to whole kilograms, e.g. 1234.6 shows as "1235 кг".
            Metric(
                "Тоннаж",
                String.format(Locale.US, "%.0f кг", read.totalTonnageKg),
            )
        }
    }

    Error(state.error, state.isLoading, onRefresh)
    presentation?.pending?.let {
        PendingRecording(it, presentation.onRetry)
    }
    presentation?.message?.let { Text(it, color = Secondary, style = body(15)) }

    // Hidden while a pending recording exists, and disabled while busy or while an interrupted
    // recording is shown, so a new set cannot start on top of an unresolved one.
    if (read.status == "ACTIVE" && presentation?.pending == null) {
        Primary(
            "Записать подход",
            state.canPrepareSet && presentation?.isBusy != true &&
                presentation?.interrupted == null,
            onPrepareSet,
        )
    }
    Loading(state.isLoading)
    // Set cards ignore taps while loading.
    read.sets.forEachIndexed { index, set ->
        Card(
            modifier = Modifier.clickable(enabled = !state.isLoading) { onSetClick(set) },
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Set numbers are 1-based in list order, so the third item reads "подход 3".
                    Text(
                        "${exerciseLabel(set)} · подход ${index + 1}",
                        color = Ink,
                        style = body(17, FontWeight.SemiBold),
                    )
                    // One decimal place, e.g. 62.5 and 5 reps give "62.5 кг × 5".
                    Text(
                        String.format(Locale.US, "%.1f кг × ${set.repCount}", set.weightKg),
                        color = Ink,
                        style = body(20, FontWeight.SemiBold),
                    )
                }
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Velocity appears only when present, rounded to two decimals, e.g. 0.456
                    // gives "0.46 м/с".
                    set.meanVelocityMps?.let {
                        Text(
                            String.format(Locale.US, "%.2f м/с", it),
                            color = Ink,
                            style = body(17),
                        )
                    }
                    Text(
                        if (set.exerciseType == "BENCH_PRESS") "Разбор →" else "Результат →",
                        color = Green,
                        style = body(12),
                    )
                }
            }
        }
    }
    if (read.sets.isEmpty()) {
        Text("Первый записанный подход появится здесь.", color = Secondary, style = body(17))
    }

    SecondaryButton("Обновить тренировку", !state.isLoading, onRefresh)
    if (read.status == "ACTIVE") {
        // Finishing is blocked in the same busy, pending and interrupted states as recording. Any
        // status other than ACTIVE shows "Готово" instead.
        SecondaryButton(
            "Завершить тренировку",
            state.canFinish && presentation?.isBusy != true &&
                presentation?.pending == null &&
                presentation?.interrupted == null,
            onFinish,
        )
    } else Primary("Готово", true, onDone)
}

private val Ink = MeasurementVisualStyle.ink
private val Secondary = MeasurementVisualStyle.secondary
private val Green = MeasurementVisualStyle.green
