/*
 * Renders three workout steps in Compose: picking an exercise while watching sensor readiness,
 * adjusting and recording a set's weight, and a summary of a finished session with a velocity bar
 * chart. Each screen reads a MeasurementState and an optional MeasurementRecordingPresentation and
 * reports every user action through callback lambdas, so the screens keep no state except scroll
 * position. The weight and training screens share FlowWarnings, so errors, pending sets and
 * interrupted recordings appear the same way on both. All numbers pass through formatWeight or a
 * Locale.US format, so decimals always use a dot. The summary's strength figures come from
 * LocalWorkoutBenchStrength, not from its parameters.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.BackChevron
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.measurement.MeasurementExercise
import com.renrerel.aigym.feature.measurement.MeasurementSessionRead
import com.renrerel.aigym.feature.measurement.MeasurementSetRead
import com.renrerel.aigym.feature.measurement.MeasurementState
import com.renrerel.aigym.feature.measurement.ui.MeasurementVisualStyle.background
import com.renrerel.aigym.feature.measurement.ui.MeasurementVisualStyle.green
import com.renrerel.aigym.feature.measurement.ui.MeasurementVisualStyle.ink
import com.renrerel.aigym.feature.measurement.ui.MeasurementVisualStyle.secondary
import com.renrerel.aigym.feature.measurement.ui.MeasurementVisualStyle.surface
import java.time.Duration
import java.time.Instant
import java.util.Locale

/**
 * Static composition local read by WorkoutSummaryScreen. With no provider above it, the summary
 * gets a WorkoutBenchStrength built from two nulls. When its estimateKg or deltaKg is null, the
 * summary shows fallback text instead of a number. Because it is static, changing the provided
 * value recomposes the whole provided subtree rather than only the readers.
 */
val LocalWorkoutBenchStrength: ProvidableCompositionLocal<WorkoutBenchStrength> =
    staticCompositionLocalOf { WorkoutBenchStrength(null, null) }

/**
 * Exercise picker and sensor checklist. The weight-selection button is enabled only when
 * state.canPrepareSet is true, nothing is busy and no interrupted recording is pending. A null
 * recording blocks none of these checks, because isBusy != true and interrupted == null both hold
 * for null.
 */
@Composable
internal fun TrainingScreen(
    state: MeasurementState,
    back: () -> Unit,
    sensors: () -> Unit,
    exercise: (MeasurementExercise) -> Unit,
    next: () -> Unit,
    recording: MeasurementRecordingPresentation?
) = Screen {
    BackChevron(back)
    FlowTitle("Тренировка")
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.spacedBy(10.dp),
        Alignment.Top
    ) {
        // One equal-width card per enum entry (each has weight 1f), so adding an entry narrows
        // every card. Only the card equal to state.exercise gets the faint border marking the
        // selection. Tapping any card passes that entry to the exercise callback.
        MeasurementExercise.entries.forEach { item ->
            Column(
                Modifier
                    .weight(1f)
                    .height(162.dp)
                    .background(
                        surface,
                        RoundedCornerShape(8.dp)
                    )
                    .then(
                        if (state.exercise == item) Modifier.border(
                            1.dp,
                            ink.copy(alpha = .18f),
                            RoundedCornerShape(8.dp)
                        )
                        else Modifier
                    )
                    .clickable { exercise(item) }
                    .padding(12.dp),
                Arrangement.Center,
                Alignment.CenterHorizontally
            ) {
                WorkoutExerciseIllustration(item)
                Spacer(Modifier.height(16.dp))
                // Only BENCH_PRESS has its own label; every other entry falls into the else branch
                // and shows the second title.
                Text(
                    if (item == MeasurementExercise.BENCH_PRESS) "Жим лёжа" else "Становая тяга",
                    color = ink,
                    style = body(18, FontWeight.SemiBold),
                    maxLines = 1
                )
            }
        }
    }
    Spacer(Modifier.height(4.dp))
    Card {
        Text(
            "Запись станет доступна, когда оба датчика будут подключены",
            color = secondary,
            style = body(14)
        )
        Spacer(Modifier.height(4.dp))
        // A null recording makes both sensors show as not connected, because only a literal true
        // counts as ready.
        SensorStatus(
            "Левый датчик",
            recording?.leftReady == true
        )
        SensorStatus(
            "Правый датчик",
            recording?.rightReady == true
        )
        // A plain text made clickable, not a button; it forwards straight to the sensors callback.
        Text(
            "Подключить датчики",
            modifier = Modifier
                .clickable(onClick = sensors)
                .padding(top = 4.dp),
            color = ink,
            style = body(14)
        )
    }
    FlowWarnings(state, recording)
    Spacer(Modifier.height(4.dp))
    // Same three-part rule as the overview comment above TrainingScreen describes: canPrepareSet,
    // not busy, no interruption.
    Primary(
        "Выбор веса",
        state.canPrepareSet && recording?.isBusy != true && recording?.interrupted == null,
        next
    )
}

/**
 * One row per sensor: the label takes all free width, and the status text on the right turns green
 * only when ready is true.
 */
@Composable
private fun SensorStatus(
    label: String,
    ready: Boolean
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            Modifier.weight(1f),
            color = ink,
            style = body(16)
        )
        Text(
            if (ready) "Подключён" else "Не подключён",
            color = if (ready) green else secondary,
            style = body(13)
        )
    }
}

/**
 * Set-weight screen. A scrolling upper column holds the big weight display, the ±2.5 kg steppers,
 * warnings and past sets. A fixed bottom column holds the start and finish actions, so they stay
 * on screen however long the history grows. The screen never changes the weight itself; it only
 * proposes new values through the weight callback.
 */
@Composable
internal fun WeightScreen(
    state: MeasurementState,
    back: () -> Unit,
    weight: (Double) -> Unit,
    finish: () -> Unit,
    finishOffline: () -> Unit,
    recording: MeasurementRecordingPresentation?
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(background)
    ) {
        // weight(1f) lets this part take whatever height the bottom action column leaves and
        // scroll inside it.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(
                    rememberScrollState()
                )
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                contentAlignment = Alignment.Center
            ) {
                BackChevron(
                    back,
                    Modifier.align(Alignment.CenterStart)
                )
                FlowTitle(
                    "Вес подхода"
                )
            }
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // formatWeight drops the decimal for whole kilograms: 80.0 shows as 80, while 82.5
                // shows as 82.5.
                Text(
                    formatWeight(state.weightKg),
                    color = ink,
                    style = aiGymTypography.headlineLarge.copy(
                        fontSize = 128.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 135.sp,
                        fontStyle = FontStyle.Italic
                    )
                )
                Text(
                    "кг",
                    color = secondary,
                    style = body(18)
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(72.dp),
                Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(
                            surface,
                            RoundedCornerShape(
                                topStart = 36.dp,
                                topEnd = 10.dp,
                                bottomEnd = 10.dp,
                                bottomStart = 36.dp
                            )
                        )
                        .clickable {
                            // Steps down by 2.5 but never below 2.5. Worked values: 5.0 becomes
                            // 2.5, 2.5 stays 2.5, and 3.0 would give 0.5, so it is raised to 2.5.
                            weight(
                                (state.weightKg - 2.5).coerceAtLeast(2.5)
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "−",
                        color = ink,
                        style = body(40)
                    )
                }
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(
                            surface,
                            RoundedCornerShape(
                                topStart = 10.dp,
                                topEnd = 36.dp,
                                bottomEnd = 36.dp,
                                bottomStart = 10.dp
                            )
                        )
                        .clickable {
                            // Steps up by 2.5 on every tap, for example 80.0 becomes 82.5.
                            weight(state.weightKg + 2.5)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "+",
                        color = ink,
                        style = body(40)
                    )
                }
            }
            FlowWarnings(state, recording)
            // A null selectedSession, or one without sets, becomes an empty list, so the history
            // shows nothing instead of failing.
            WeightHistory(
                state.selectedSession?.sets.orEmpty()
            )
        }
        // navigationBarsPadding keeps the two buttons above the system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .background(background)
                .padding(
                    horizontal = 20.dp,
                    vertical = 20.dp
                )
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Unlike the training screen, a null recording disables this button, because canStart
            // falls back to false. The click uses safe calls, so a missing onStart does nothing.
            Primary(
                "Начать подход",
                (recording?.canStart ?: false) && recording?.isBusy != true && recording?.interrupted == null,
                {
                    recording?.onStart?.invoke()
                }
            )
            // The callback is chosen by state.canFinish: finish when true, otherwise
            // finishOffline. The button is enabled only when nothing is busy, pending or
            // interrupted, and either canFinish holds or a local draft exists whose
            // finishRequested is false. A null localDraft compares unequal to false, so it does
            // not enable the button.
            ActionButton(
                "Завершить тренировку",
                if (state.canFinish) finish else finishOffline,
                Modifier,
                recording?.isBusy != true && recording?.pending == null && recording?.interrupted == null && (
                    state.canFinish || state.localDraft?.finishRequested == false
                ),
                false,
                true
            )
        }
    }
}

/**
 * Lists recorded sets in the reverse of the order numberedSets returns, each row showing its
 * number, weight, reps and mean velocity.
 */
@Composable
private fun WeightHistory(
    sets: List<MeasurementSetRead>
) {
    // asReversed gives a reversed view of the list without copying it; each item's ordinal is
    // still the number numberedSets assigned.
    numberedSets(sets).asReversed().forEach { set ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .background(
                    surface,
                    RoundedCornerShape(8.dp)
                )
                .height(80.dp)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Подход ${set.ordinal}",
                Modifier.weight(1.2f),
                color = secondary,
                style = body(16, FontWeight.SemiBold)
            )
            WeightHistoryMetric(
                formatWeight(set.set.weightKg),
                "кг",
                Modifier.weight(.7f)
            )
            WeightHistoryMetric(
                set.set.repCount.toString(),
                "повторы",
                Modifier.weight(.7f)
            )
            // A null mean velocity shows a dash. Otherwise it is fixed to two decimals with a dot,
            // for example 0.456 shows as 0.46.
            WeightHistoryMetric(
                set.set.meanVelocityMps?.let {
                    String.format(
                        Locale.US,
                        "%.2f",
                        it
                    )
                } ?: "—",
                "м/с",
                Modifier.weight(.7f)
            )
        }
    }
}

/**
 * Large single-line value over a small unit caption; the caller's modifier sets its share of the
 * row width.
 */
@Composable
private fun WeightHistoryMetric(
    value: String,
    unit: String,
    modifier: Modifier
) {
    Column(
        modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            value,
            color = ink,
            style = aiGymTypography.headlineLarge.copy(
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 31.sp
            ),
            maxLines = 1
        )
        Text(
            unit,
            color = secondary,
            style = body(12),
            maxLines = 1
        )
    }
}

/**
 * Summary of a finished session. Two metric rows combine bench strength from the composition local
 * with session duration, set count and tonnage. Below them come a per-set mean-velocity bar chart
 * and a numbered list of sets. Every figure that cannot be computed degrades to fallback text
 * instead of failing.
 */
@Composable
internal fun WorkoutSummaryScreen(
    session: MeasurementSessionRead,
    done: () -> Unit
) = Screen {
    val strength =
        LocalWorkoutBenchStrength.current
    FlowTitle(
        "Тренировка завершена"
    )
    Card {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                Modifier.weight(1f)
            ) {
                // A null estimate shows the fallback text. SummaryMetric recognises that text and
                // draws it smaller.
                SummaryMetric(
                    strength.sourceLabel,
                    strength.estimateKg?.let {
                        "${formatWeight(
                            it
                        )} кг"
                    } ?: "Недостаточно данных"
                )
                // Only positive deltas get an explicit plus sign; negatives already carry a minus
                // from formatting, and zero shows without a sign. Example: 2.5 shows as +2.5, and
                // -1.0 shows as -1.
                Text(
                    strength.deltaKg?.let {
                        "${if (it > 0) "+" else ""}${formatWeight(
                            it
                        )} кг за неделю"
                    } ?: "Изменение: недостаточно данных",
                    color = secondary,
                    style = body(12)
                )
            }
            // duration returns the same fallback text as other metrics when the session has no
            // valid start and finish pair.
            SummaryMetric(
                "Время",
                duration(session),
                Modifier.weight(1f)
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            SummaryMetric(
                "Подходы",
                session.setCount.toString(),
                Modifier.weight(1f)
            )
            SummaryMetric(
                "Тоннаж",
                "${formatWeight(
                    session.totalTonnageKg
                )} кг",
                Modifier.weight(1f)
            )
        }
    }
    // Numbered once and reused by both the chart and the history card, so both show the same
    // ordinals.
    val sets =
        numberedSets(
            session.sets
        )
    val velocities =
        sets.mapNotNull {
            it.set.meanVelocityMps
        }
    // The tallest bar is scaled to this value. It is null when no set has a velocity.
    val maxVelocity =
        velocities.maxOrNull()
    Card {
        Text(
            "Средняя скорость",
            color = ink,
            style = body(18, FontWeight.SemiBold)
        )
        // A missing or non-positive maximum skips the chart entirely. This also keeps the
        // bar-height division below from ever dividing by zero or a negative number.
        if (
            maxVelocity == null ||
            maxVelocity <= 0
        ) {
            Text(
                "Недостаточно данных",
                color = secondary,
                style = body(15)
            )
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement =
                    Arrangement.spacedBy(
                        8.dp
                    ),
                verticalAlignment =
                    Alignment.Bottom
            ) {
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement =
                        Arrangement.spacedBy(
                            6.dp
                        ),
                    verticalAlignment =
                        Alignment.Bottom
                ) {
                    // Every set gets a column, even without a velocity, so bars stay aligned with
                    // their ordinals and the gaps remain visible.
                    sets.forEach { item ->
                        val velocity =
                            item.set.meanVelocityMps
                        Column(
                            Modifier.weight(1f),
                            horizontalAlignment =
                                Alignment.CenterHorizontally
                        ) {
                            Text(
                                velocity?.let {
                                    String
                                        .format(
                                            Locale.US,
                                            "%.2f",
                                            it
                                        )
                                } ?: "—",
                                color = secondary,
                                style = body(10),
                                maxLines = 1
                            )
                            Box(
                                Modifier
                                    .height(130.dp)
                                    .fillMaxWidth(),
                                contentAlignment =
                                    Alignment.BottomCenter
                            ) {
                                // Sets whose velocity is null, zero or negative get an empty 130
                                // dp slot and no bar.
                                if (
                                    velocity != null &&
                                    velocity > 0
                                ) {
                                    // Bar height is proportional to the maximum. With max 0.80
                                    // m/s, a 0.40 m/s set gets (0.40 / 0.80) × 130 = 65 dp, and
                                    // the max set fills the full 130 dp. The clamp keeps the
                                    // height within 0 to 130 dp.
                                    Box(
                                        Modifier
                                            .fillMaxWidth()
                                            .height(
                                                ((velocity / maxVelocity) * 130)
                                                    .coerceIn(
                                                        0.0,
                                                        130.0
                                                    )
                                                    .toFloat()
                                                    .dp
                                            )
                                            .background(
                                                Color(
                                                    0xFF3023F2
                                                ),
                                                RoundedCornerShape(
                                                    topStart = 4.dp,
                                                    topEnd = 4.dp
                                                )
                                            )
                                    )
                                }
                            }
                            Text(
                                item.ordinal.toString(),
                                color = secondary,
                                style = body(
                                    11
                                )
                            )
                        }
                    }
                }
                // Five axis labels from top to bottom at max × 4/4 down to max × 0/4. With max
                // 0.80 they read 0.80, 0.60, 0.40, 0.20 and 0.00. SpaceBetween spreads them over
                // the column's fixed height.
                Column(
                    Modifier.height(145.dp),
                    verticalArrangement =
                        Arrangement.SpaceBetween,
                    horizontalAlignment =
                        Alignment.End
                ) {
                    (4 downTo 0).forEach { value ->
                        Text(
                            String.format(
                                Locale.US,
                                "%.2f",
                                maxVelocity *
                                    value /
                                    4
                            ),
                            color =
                                secondary,
                            style = body(10)
                        )
                    }
                }
            }
        }
    }
    // Sets appear in the order numberedSets returns, which is the opposite of the weight screen's
    // history.
    Card {
        Text(
            "История подходов",
            color = ink,
            style = body(18, FontWeight.SemiBold)
        )
        if (sets.isEmpty()) {
            Text(
                "Подходов пока нет",
                color = secondary,
                style = body(15)
            )
        }
        // A 1 dp line in the background colour goes before every row except the first, so it only
        // separates rows.
        sets.forEachIndexed { index, set ->
            if (index > 0) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(
                            background
                        )
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        vertical = 7.dp
                    ),
                verticalAlignment =
                    Alignment
                        .CenterVertically
            ) {
                Text(
                    set.ordinal.toString(),
                    Modifier.weight(.5f),
                    color = ink,
                    style = body(14)
                )
                Text(
                    "${formatWeight(
                        set.set.weightKg
                    )} кг",
                    Modifier.weight(1f),
                    color = ink,
                    style = body(14)
                )
                Text(
                    "×${set.set.repCount}",
                    Modifier.weight(1f),
                    color = ink,
                    style = body(14)
                )
            }
        }
    }
    Primary("Готово", true, done)
}

/**
 * Shared 26 sp bold heading used by all three screens; the weight screen centres it beside the
 * back chevron.
 */
@Composable
internal fun FlowTitle(value: String) =
    Text(
        value,
        color = ink,
        style = aiGymTypography
            .headlineLarge.copy(
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 32.sp
            )
    )

/**
 * The value sits above its label. When the value is exactly the fallback text the training screens
 * use, it is drawn at 14 sp instead of 26 sp so the longer phrase fits. Any other text, including
 * other fallback wording, stays at the large size.
 */
@Composable
private fun SummaryMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier =
            modifier.padding(
                vertical = 8.dp
            )
    ) {
        Text(
            value,
            color = ink,
            style = body(
                if (
                    value ==
                    "Недостаточно данных"
                ) {
                    14
                } else {
                    26
                },
                FontWeight.Bold
            )
        )
        Text(
            label,
            color = secondary,
            style = body(12)
        )
    }
}

/**
 * Status block shared by the training and weight screens. It can show an update error, a free-form
 * recording message, a pending-set notice with an optional retry, and a card for resolving an
 * interrupted recording. Each part appears on its own, so several can show at once.
 */
@Composable
private fun FlowWarnings(
    state: MeasurementState,
    recording: MeasurementRecordingPresentation?
) {
    // The error text is fixed: the content of state.error is never shown, only whether it is
    // present.
    if (state.error != null) {
        Text(
            "Не удалось обновить тренировку. Проверьте соединение.",
            color = secondary,
            style = body(15)
        )
    }
    recording?.message?.let {
        Text(
            it,
            color = secondary,
            style = body(15)
        )
    }
    // Passing this check smart-casts recording to non-null, which is why onRetry below is read
    // without a safe call.
    if (recording?.pending != null) {
        Text(
            "Есть сохранённый подход, требующий внимания.",
            color = secondary,
            style = body(15)
        )
        // With no onRetry, the notice appears without any retry button.
        recording.onRetry?.let {
            SecondaryButton(
                "Повторить",
                true,
                it
            )
        }
    }
    // While this card is present, both screens disable their main actions. Save also needs
    // rawAvailable, and both Save and Delete are disabled while busy.
    recording?.interrupted?.let {
        Card {
            Text(
                it.message ?: "Обнаружена прерванная запись.",
                color = secondary,
                style = body(15)
            )
            Primary(
                "Сохранить",
                it.rawAvailable && !it.busy,
                it.onSave
            )
            SecondaryButton(
                "Удалить",
                !it.busy,
                it.onDiscard
            )
        }
    }
}

/**
 * Whole numbers print with no decimals and everything else with one, always with a dot separator.
 * For example, 100.0 shows as 100 and 62.5 shows as 62.5.
 */
private fun formatWeight(value: Double): String =
    if (value % 1.0 == 0.0) {
        String.format(
            Locale.US,
            "%.0f",
            value
        )
    } else {
        String.format(
            Locale.US,
            "%.1f",
            value
        )
    }

/**
 * Any failure returns the fallback text instead of throwing. That includes a start or finish time
 * that does not parse as an ISO-8601 instant, a null finishedAt, or a finish earlier than the
 * start.
 */
private fun duration(
    session: MeasurementSessionRead
): String =
    runCatching {
        val start =
            Instant.parse(
                session.startedAt
            )
        val finished =
            Instant.parse(
                requireNotNull(session.finishedAt)
            )
        // Whole seconds between the instants; any fraction of a second is dropped.
        val seconds =
            Duration
                .between(
                    start,
                    finished
                )
                .seconds
        require(seconds >= 0)
        // Minutes are not folded into hours. For example, 125 s shows as 2:05 and 3700 s shows as
        // 61:40.
        String.format(
            Locale.US,
            "%d:%02d",
            seconds / 60,
            seconds % 60
        )
    }.getOrDefault(
        "Недостаточно данных"
    )
