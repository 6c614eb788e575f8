/*
 * Builds the preparation screen for the chosen exercise from caller-supplied state and callbacks,
 * and does no data work itself. The only local state is the editing flag: tapping the weight
 * metric sets it, the weight editor is composed while it is true, and saving or dismissing clears
 * it.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrerel.aigym.feature.measurement.MeasurementExercise

private val Ink = MeasurementVisualStyle.Ink
private val Secondary = MeasurementVisualStyle.Secondary

@Composable
private fun PreparationScreen(weight: Double, exercise: MeasurementExercise, mayFinishOffline: Boolean, back: () -> Unit, sensors: () -> Unit, saveWeight: (Double) -> Unit, saveExercise: (MeasurementExercise) -> Unit, finishOffline: () -> Unit, recording: MeasurementRecordingPresentation) {
    var editing by remember { mutableStateOf(false) }
    Screen(gap = 20.dp) {
        PrimaryPillButton("Назад", onClick = back)

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Подготовка", style = body(18, FontWeight.Bold), color = Ink)
            Text(exercise.title, style = body(22, FontWeight.Bold), color = Ink)
            Text("Upper body · machine_cable", style = body(11), color = Secondary)
        }

        RecordingCard("Запись", recording)

        WorkoutMetricsCard {
            // Tapping the weight row opens the editor composed below; the repetitions row has no
            // click action.
            Metric("Вес", formatMeasurementWeight(weight), Modifier.fillMaxWidth().clickable { editing = true })
            Metric("Повторы", "—", Modifier.fillMaxWidth())
        }
        AssetPathsCard(Modifier.fillMaxWidth())

        PrimaryPillButton("Выбрать упражнение", onClick = back)
        PrimaryPillButton("Включить датчики", onClick = sensors)

        Text(
            "Датчики и запись становятся доступны только после выбора упражнения.",
            style = body(11), color = Secondary,
        )

        // The offline finish button is composed only when the caller allows it, so finishOffline
        // is never reachable otherwise.
        if (mayFinishOffline) {
            OutlinedButton(
                onClick = finishOffline,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Завершить запись", style = body(12, FontWeight.Medium), color = Ink)
            }
        }
    }
    // The editor is composed after Screen, outside its content lambda, so it is not laid out among
    // the screen's spaced items.
    if (editing) {
        // Keyed on saveWeight so a new callback from the caller replaces the cached lambda; the
        // editor closes only after the value is passed on.
        val save = remember(saveWeight) { { value: Double -> saveWeight(value); editing = false } }
        // Needs no key because it only touches local state.
        val dismiss = remember { { editing = false } }
        MeasurementWeightEditor(weight, save, dismiss)
    }
}
