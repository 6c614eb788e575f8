package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrerel.aigym.feature.measurement.MeasurementExercise
import com.renrerel.aigym.feature.measurement.MeasurementSessionRead
import com.renrerel.aigym.feature.measurement.MeasurementSetRead

private val Background = MeasurementVisualStyle.background
private val Surface = MeasurementVisualStyle.surface
private val Ink = MeasurementVisualStyle.ink
private val Secondary = MeasurementVisualStyle.secondary

@Composable
private fun ExerciseSelector(
    exercise: MeasurementExercise,
    onSelect: (MeasurementExercise) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("УПРАЖНЕНИЕ", color = Secondary, style = body(12, FontWeight.SemiBold))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            MeasurementExercise.entries.forEach { item ->
                val selected = item == exercise
                // Each tile takes an equal share of the row's width. The selected tile inverts its
                // colours and drops its click handler, so onSelect only fires when the choice
                // changes.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .background(if (selected) Ink else Surface, RoundedCornerShape(14.dp))
                        .then(if (selected) Modifier else Modifier.clickable { onSelect(item) }),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = title(item),
                        color = if (selected) Background else Ink,
                        style = body(14, FontWeight.SemiBold)
                    )
                }
            }
        }
    }
}

/**
 * This when has no else, so adding a MeasurementExercise entry will not compile until that entry
 * gets a title here.
 */
private fun title(exercise: MeasurementExercise): String = when (exercise) {
    MeasurementExercise.BENCH_PRESS -> "Жим лёжа"
    MeasurementExercise.DEADLIFT -> "Становая тяга"
}

// Names the session after its exercise only when all of its sets share one.
private fun sessionExerciseTitle(session: MeasurementSessionRead): String = when (session.sets.map { it.exerciseType }.distinct().singleOrNull()) {
    "BENCH_PRESS" -> "Жим лёжа"
    "DEADLIFT" -> "Становая тяга"
    else -> "Тренировка"
}

/**
 * This matches the raw exerciseType string, so the labels depend on it spelling the enum names
 * exactly. Any other value, including a new exercise, shows the generic label.
 */
private fun exerciseLabel(set: MeasurementSetRead): String = when (set.exerciseType) {
    "BENCH_PRESS" -> "Жим лёжа"
    "DEADLIFT" -> "Становая тяга"
    else -> "Упражнение"
}
