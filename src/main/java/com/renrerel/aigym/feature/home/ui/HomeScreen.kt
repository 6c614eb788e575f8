/*
 * Renders the home summary as one scrolling column: HomeScreen picks a body for the given
 * HomeUiState and builds it from small private blocks (Card, CardTitle, Detail, Message) and from
 * content cards for the program, the bench strength estimate, the week's activity, the sensors,
 * the calibration and the goal choice. Data flows one way, from the state and its read models into
 * text, and taps leave only through the callbacks passed to HomeScreen. ProgramCard and
 * SensorsCard show their links only when they are given a callback. Numbers are printed with a
 * decimal comma and no trailing zeros through toRuText and formatKg.
 */
package com.renrerel.aigym.feature.home.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.AiGymColors
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.calendar.WorkoutCalendarRead
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead
import com.renrerel.aigym.feature.home.presentation.title
import com.renrerel.aigym.feature.measurement.ui.WorkoutBenchStrength
import java.math.BigDecimal
import java.time.LocalDate

/**
 * The Summary tab. Every HomeUiState gets its own body under the same title; the only actions are
 * the callbacks, so the screen keeps no state except scroll position. The sensors link appears
 * only when onOpenSensors is given.
 */
@Composable
fun HomeScreen(
    state: HomeUiState,
    onRetry: () -> Unit,
    onStartMeasurement: () -> Unit,
    onGoalAction: (HomeGoal) -> Unit,
    onOpenSensors: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onStartTraining: (() -> Unit)? = null,
) {
    // The background comes before verticalScroll, so the white fills the whole viewport. The
    // padding comes after it, so the padding scrolls with the content. Every child of this column,
    // including the title and each row emitted by GoalChoice, is spaced 12dp apart.
    Column(
        modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 11.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title is shared by every state and stays above the state-specific body.
        Text(
            "Сводка",
            color = AiGymColors.ink,
            style = aiGymTypography.headlineLarge.copy(fontSize = 30.sp),
        )
        // The when has no else branch, so a new HomeUiState fails compilation until it gets a body
        // here.
        when (state) {
            // The spinner and text sit in one row, so the loading state takes a single line under
            // the title.
            HomeUiState.Loading -> Row(
                Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = AiGymColors.ink,
                    strokeWidth = 2.dp,
                )
                Text("Загружаем сводку…", color = AiGymColors.secondary, style = aiGymTypography.bodyLarge)
            }

            is HomeUiState.Error -> {
                // The server or mapper message becomes the headline, and a fixed connection hint
                // is shown under it.
                Message(state.message, "Проверьте соединение и попробуйте ещё раз.")
                ActionButton("Повторить", onRetry)
            }

            // This state carries no message, so both texts are fixed. The retry button is drawn
            // outlined, unlike the filled one used for errors.
            HomeUiState.Unavailable -> {
                Message(
                    "Сводка недоступна",
                    "Тренировки с датчиками сейчас недоступны для этого аккаунта.",
                )
                ActionButton("Повторить", onRetry, outline = true)
            }

            is HomeUiState.MeasurementFirst -> {
                // The order here is fixed: start button, optional program card, strength card,
                // optional week card, sensors card. Only this state passes onStartTraining into
                // ProgramCard.
                ActionButton("Начать тренировку", onStartMeasurement)
                state.dashboard?.let { ProgramCard(it, onStartTraining) }
                // The strength card is shown even when strength is null, in which case it shows
                // its fallback title and "Недостаточно данных". Its refresh link reuses onRetry.
                StrengthCard(state.strength, state.strengthRetryAvailable, onRetry)
                state.activity?.let { WeekCard(it) }
                SensorsCard(state.leftBatteryPercent, state.rightBatteryPercent, onOpenSensors)
            }

            // Goal selection replaces the whole body, so no start button is offered until a goal
            // is picked.
            HomeUiState.GoalSelection -> GoalChoice(onGoalAction)

            is HomeUiState.CalibrationGate -> {
                // The calibration card comes before the start button, so the progress of the steps
                // is read first.
                CalibrationCard(state.projection)
                ActionButton("Начать тренировку", onStartMeasurement)
                // The link is hidden once sensors are bound, and it is never shown without a
                // callback even when sensors are unbound.
                if (!state.projection.sensorsBound && onOpenSensors != null) {
                    SensorsLink(onOpenSensors)
                }
            }

            is HomeUiState.ActiveProgram -> {
                ActionButton("Начать тренировку", onStartMeasurement)
                // ProgramCard gets no onStartTraining here, so it shows no link in this state.
                ProgramCard(state.dashboard)
            }

            // Offline the cached dashboard is shown as it was saved; goal selection is offered only
            // when the state allows it and nothing else is planned.
            is HomeUiState.OfflineCached -> {
                // The banner's own refresh link triggers the same onRetry as the error state.
                Card {
                    Text(
                        "Офлайн: показаны сохранённые данные",
                        color = AiGymColors.ink,
                        style = aiGymTypography.titleMedium,
                    )
                    Text(
                        "Обновить",
                        Modifier.clickable(onClick = onRetry),
                        color = AiGymColors.accent,
                        style = aiGymTypography.bodyLarge,
                    )
                }
                ActionButton("Начать тренировку", onStartMeasurement)
                ProgramCard(state.dashboard)
                state.calibrationGate?.let { CalibrationCard(it) }
                if (
                    state.allowGoalSelection &&
                    state.dashboard.program == null &&
                    state.calibrationGate == null
                ) {
                    GoalChoice(onGoalAction)
                }
            }
        }
    }
}

/**
 * Message is the title-plus-hint pair used by the error, unavailable and goal states. Its 12dp top
 * padding adds to the column spacing.
 */
@Composable
private fun Message(title: String, detail: String) {
    Column(Modifier.padding(top = 12.dp)) {
        Text(title, color = AiGymColors.ink, style = aiGymTypography.titleMedium)
        Text(
            detail,
            Modifier.padding(top = 6.dp),
            color = AiGymColors.secondary,
            style = aiGymTypography.bodyMedium,
        )
    }
}

/**
 * Card is the shared rounded container for every card on this screen. Its content runs in
 * ColumnScope with 6dp between lines, so callers add plain Text and Detail calls.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(AiGymColors.card, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

@Composable
private fun CardTitle(text: String) {
    // SemiBold titleMedium in ink sets card headings apart from Detail lines.
    Text(text, color = AiGymColors.ink, style = aiGymTypography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
}

@Composable
private fun Detail(text: String) {
    // Secondary-colour body text is used for every supporting line inside the cards.
    Text(text, color = AiGymColors.secondary, style = aiGymTypography.bodyMedium)
}

/**
 * The program card names the goal and the next session. Without a program it shows only the
 * note that none is active. With [onStartTraining] it links to the program or the calibration.
 */
@Composable
private fun ProgramCard(dashboard: SoloVbtDashboardRead, onStartTraining: (() -> Unit)? = null) {
    Card {
        // With a null program only the placeholder and the optional calibration link are drawn.
        val program = dashboard.program
        if (program == null) {
            CardTitle("Программа")
            Detail("Активной программы нет")
            // Training without a program starts with the calibration that comes before it.
            onStartTraining?.let { TrainingLink("Пройти калибровку", it) }
            // The return leaves the Card lambda early, so the goal title and session lines are
            // skipped.
            return@Card
        }
        // An unknown goal code leaves just "Программа" with no suffix, because goalTitle returns
        // null.
        CardTitle(goalTitle(program.goal)?.let { "Программа · $it" } ?: "Программа")
        // The upcoming session is preferred; the program's own session is the fallback when
        // nextSession is null.
        val session = dashboard.nextSession ?: program.session
        Detail("Занятие ${session.ordinal} из ${session.total}")
        Detail(
            "Рабочих подходов: ${session.workSetCount} · нагрузка ${session.loadPercentage.movePointRight(2).toRuText()}% · " +
                "отдых ${session.restSeconds} с",
        )
        onStartTraining?.let { TrainingLink("Открыть программу", it) }
    }
}

@Composable
private fun TrainingLink(text: String, onClick: () -> Unit) {
    Text(
        text,
        Modifier.clickable(onClick = onClick),
        color = AiGymColors.accent,
        style = aiGymTypography.bodyLarge,
    )
}

@Composable
private fun StrengthCard(
    strength: WorkoutBenchStrength?,
    retryAvailable: Boolean,
    onRetry: () -> Unit,
) {
    Card {
        // Without a strength read, the default bench-press 1RM label is used as the title.
        CardTitle(strength?.sourceLabel ?: "1ПМ · жим лёжа")
        Text(
            strength?.estimateKg?.let { "${formatKg(it)} кг" } ?: "Недостаточно данных",
            color = AiGymColors.ink,
            style = aiGymTypography.titleLarge,
        )
        // Only positive deltas get an explicit plus sign; negatives already carry a minus.
        strength?.deltaKg?.let { delta ->
            Detail("${if (delta > 0) "+" else ""}${formatKg(delta)} кг за неделю")
        }
        // The refresh link appears only when the state marks a retry as available.
        if (retryAvailable) {
            Text(
                "Обновить",
                Modifier.clickable(onClick = onRetry),
                color = AiGymColors.accent,
                style = aiGymTypography.bodyLarge,
            )
        }
    }
}

/**
 * This week's activity: one dot per day from Monday, filled on days with at least one workout.
 */
@Composable
private fun WeekCard(activity: WorkoutCalendarRead) {
    // Dates are kept as strings from the read model. Only days that list at least one workout
    // count, and duplicate dates collapse in the set.
    val workoutDates = activity.days.filter { it.workouts.isNotEmpty() }.map { it.date }.toSet()
    // A dateFrom that does not parse gives null, which hides the dot row while the workout count
    // stays visible.
    val start = runCatching { LocalDate.parse(activity.dateFrom) }.getOrNull()
    Card {
        CardTitle("Эта неделя")
        // The count adds up every workout in activity.days, including several on one day and any
        // day outside the seven drawn dots.
        Detail("Тренировок: ${activity.days.sumOf { it.workouts.size }}")
        if (start != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The labels are fixed from Пн to Вс while the dates are dateFrom plus 0..6 days.
                // A dot matches only when LocalDate.toString(), the ISO yyyy-MM-dd form, equals
                // the day's date string.
                listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEachIndexed { index, label ->
                    val trained = start.plusDays(index.toLong()).toString() in workoutDates
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            Modifier
                                .size(10.dp)
                                .background(if (trained) AiGymColors.ink else AiGymColors.white, CircleShape),
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(label, color = AiGymColors.secondary, style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp))
                    }
                }
            }
        }
    }
}

@Composable
private fun SensorsCard(
    leftBatteryPercent: Int?,
    rightBatteryPercent: Int?,
    onOpenSensors: (() -> Unit)?,
) {
    Card {
        CardTitle("Датчики")
        // A null percent means the sensor on that side is not connected.
        Detail("Левый: ${leftBatteryPercent?.let { "$it%" } ?: "не подключён"}")
        Detail("Правый: ${rightBatteryPercent?.let { "$it%" } ?: "не подключён"}")
        // Without onOpenSensors the card shows only the battery lines.
        onOpenSensors?.let { SensorsLink(it) }
    }
}

@Composable
private fun SensorsLink(onOpenSensors: () -> Unit) {
    Text(
        "Настроить датчики",
        Modifier.clickable(onClick = onOpenSensors),
        color = AiGymColors.accent,
        style = aiGymTypography.bodyLarge,
    )
}

@Composable
private fun CalibrationCard(projection: CalibrationGateProjection) {
    Card {
        // The goal title comes ready from the projection, unlike ProgramCard, which maps a goal
        // code.
        CardTitle("Калибровка · ${projection.goalTitle}")
        Detail("Пройдено шагов: ${projection.completedSteps} из ${projection.totalSteps}")
        Detail(if (projection.sensorsBound) "Датчики привязаны" else "Датчики не привязаны")
    }
}

@Composable
private fun GoalChoice(onGoalAction: (HomeGoal) -> Unit) {
    Message("Выберите цель", "От цели зависят нагрузка и потеря скорости в подходе.")
    // There is one tappable row per HomeGoal entry, in declaration order. The rows are emitted
    // straight into the caller's column, so they take its 12dp spacing.
    HomeGoal.entries.forEach { goal ->
        Box(
            Modifier
                .fillMaxWidth()
                .background(AiGymColors.card, RoundedCornerShape(12.dp))
                .clickable { onGoalAction(goal) }
                .padding(16.dp),
        ) {
            Text(goal.title, color = AiGymColors.ink, style = aiGymTypography.titleMedium)
        }
    }
}

/**
 * Unknown goal codes give no title rather than the raw code.
 */
private fun goalTitle(code: String): String? = when (code) {
    "STRENGTH" -> HomeGoal.Strength.title
    "HYPERTROPHY" -> HomeGoal.Hypertrophy.title
    "STRENGTH_ENDURANCE" -> HomeGoal.StrengthEndurance.title
    else -> null
}

/** `BigDecimal` → RU-строка без хвостовых нулей (`75.0 → "75"`, `2.50 → "2,5"`). */
private fun BigDecimal.toRuText(): String =
    stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * BigDecimal.valueOf goes through Double.toString, so 100.0 prints as "100", 82.5 as "82,5" and
 * -2.5 as "-2,5".
 */
private fun formatKg(value: Double): String = BigDecimal.valueOf(value).toRuText()
