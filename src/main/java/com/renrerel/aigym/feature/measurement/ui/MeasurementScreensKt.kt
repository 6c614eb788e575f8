/*
 * Builds the preparation step before a set is recorded: exercise choice, the barbell weight, the
 * state of both sensors, and the start button. Data comes in through a nullable presentation and
 * the weight, and actions go out through callbacks. The weight editor is opened by setting the
 * shared weightDialog flag to true. With a null presentation, both sensors show as not ready and
 * recording cannot start.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.BackChevron
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.measurement.MeasurementExercise

/**
 * Colors are read once at file level and shared by every text in this screen.
 */
private val Ink = MeasurementVisualStyle.ink
private val Secondary = MeasurementVisualStyle.secondary

@Composable
private fun ColumnScope.PreparationScreenContent(
    onBack: () -> Unit, exercise: MeasurementExercise, onExerciseSelected: (MeasurementExercise) -> Unit,
    presentation: MeasurementRecordingPresentation?, weight: Double, showOfflineFinish: Boolean,
    onOfflineFinish: () -> Unit,
    weightDialog: MutableState<Boolean>,
    onConnectSensors: () -> Unit,
) {
    BackChevron(onBack)
    Title("Новый подход")
    ExerciseSelector(exercise, onExerciseSelected)
    Text("Укажите вес на штанге и начните запись.", style = body(17), color = Secondary)
    // The interrupted card and the message each appear only when presentation and that field are
    // both non-null.
    presentation?.interrupted?.let { InterruptedRecordingCard(it) }
    presentation?.message?.let { Text(it, style = body(15), color = Secondary) }
    Card(padding = 12.dp) {
        Text("ВЕС НА ШТАНГЕ", style = body(12, FontWeight.SemiBold), color = Secondary)
        // Tapping the weight row opens the weight editor.
        val openWeightDialog = remember { { weightDialog.value = true } }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = openWeightDialog),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(preparationWeight(weight), style = aiGymTypography.headlineLarge.copy(fontSize = 48.sp, fontWeight = FontWeight.Bold, lineHeight = 58.sp), color = Ink)
            Spacer(Modifier.width(8.dp))
            Text("кг", style = body(22), color = Ink)
            Spacer(Modifier.weight(1f))
            PencilIcon()
        }
    }
    Card(padding = 14.dp) {
        SensorRow("Левый датчик", presentation?.leftReady == true)
        SensorRow("Правый датчик", presentation?.rightReady == true)
        // The connect link shows unless both flags are exactly true, so a null presentation also
        // counts as not ready.
        if (presentation?.leftReady != true || presentation?.rightReady != true) {
            GreenLink("Подключить датчики", onConnectSensors)
            Text("Запись станет доступна, когда оба датчика готовы.", style = body(15), color = Secondary)
        }
    }
    // A weight of 0.0, a negative weight or NaN disables the start button. A weight of 20.0
    // enables it only if canStart is true, isBusy is false and pending is null.
    val preparationValid = presentation != null && presentation.canStart && !presentation.isBusy &&
        presentation.pending == null && weight.isFinite() && weight > 0.0
    // Keyed on presentation, so the remembered lambda calls the current onStart; on null it does
    // nothing.
    val startRecording = remember(presentation) {
        { presentation?.onStart?.invoke(); Unit }
    }
    Primary("Начать запись", preparationValid, startRecording)
    // The offline button is disabled only while busy; a null presentation leaves it enabled, since
    // null != true.
    if (showOfflineFinish) {
        SecondaryButton(
            "Завершить тренировку офлайн",
            presentation?.isBusy != true,
            onOfflineFinish,
        )
    }
}
