/*
 * Draws the Compose screens a program workout shows around a set. The set assessment uses a light
 * theme; the screens for picking a weight by hand, resting before the next set, accepting a
 * server-side weight change, waiting for a set record to be sent, and a weight the saved plates
 * cannot make up use a dark theme. Each screen takes a ready model or strings and reports choices
 * only through callbacks, and four of the six take a busy flag that disables their actions. State
 * such as the open menu, the typed weight, the early-start dialog and the background flag is
 * remembered with keys from the model, so it resets when the caller passes a new set or rest.
 * Private helpers supply text styles, buttons, the rest ring, the clock text, and parsing and
 * stepping of the typed weight.
 */
package com.renrerel.aigym.feature.program.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.aiGymMetric30Bold
import com.renrerel.aigym.core.design.aiGymTypography
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.delay

/**
 * Shared palette: OutcomeLight is the background of the assessment screen only, and OutcomeDark is
 * the background of the other five screens.
 */
private val OutcomeLight = Color(0xFFF0F0F0)
private val OutcomeDark = Color(0xFF0A0A0B)
private val OutcomeInk = Color(0xFF1F1F1F)
private val OutcomeText = Color(0xFFF4F3F1)
private val OutcomeSurface = Color(0xFF16161A)
private val OutcomeGreen = Color(0xFF6BE39A)
private val OutcomeMuted = Color(0xFF9D9D9D)
private val OutcomeAmber = Color(0xFFF2B23E)

// Result of a single set: metrics card, optional decision card and a footer with the next step.
@Composable
fun ProgramAssessmentScreen(model: ProgramAssessmentUi, onContinue: () -> Unit, onRepeat: () -> Unit, onFinish: () -> Unit, busy: Boolean = false, modifier: Modifier = Modifier) {
    // Keyed to the set number and decision title, so an open overflow menu closes when the screen
    // is given another set or decision.
    var menu by remember(model.ordinal, model.decisionTitle) { mutableStateOf(false) }
    Column(modifier.fillMaxSize().background(OutcomeLight)) {
        // Only this middle column scrolls, and it takes the leftover height through weight, so the
        // footer with the primary button stays pinned at the bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Результат подхода ${model.ordinal}", style = outcomeInter(26, FontWeight.SemiBold, 30), color = OutcomeInk)
                Box(contentAlignment = Alignment.TopStart) {
                    // While busy the glyph ignores taps and both menu items are disabled, so
                    // repeat and finish cannot fire during a pending action.
                    Text("⋯", Modifier.clickable(enabled = !busy) { menu = true }, color = OutcomeInk.copy(alpha = .52f), style = outcomeInter(24, FontWeight.Normal, 24))
                    DropdownMenu(menu, { menu = false }) {
                        DropdownMenuItem(text = { Text("Повторить подход") }, onClick = { menu = false; onRepeat() }, enabled = !busy)
                        DropdownMenuItem(text = { Text("Завершить тренировку") }, onClick = { menu = false; onFinish() }, enabled = !busy)
                    }
                }
            }
            Column(Modifier.fillMaxWidth().padding(top = 18.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).padding(20.dp)) {
                // The in-range badge shows only for the continue outcome, and the same flag hides
                // the decision card further down.
                if (model.isContinue) {
                    Text("в диапазоне", style = outcomeInter(10, FontWeight.Normal, 12), color = Color.White, modifier = Modifier.clip(RoundedCornerShape(3.dp)).background(Color(0xFF388043)).padding(horizontal = 8.dp, vertical = 4.dp))
                }
                // For the stop outcome the gap above the metrics shrinks from 12dp to 2dp.
                Row(Modifier.fillMaxWidth().padding(top = if (model.isStop) 2.dp else 12.dp), horizontalArrangement = Arrangement.spacedBy(42.dp), verticalAlignment = Alignment.Top) {
                    AssessmentMetric("Вес", "${model.currentWeightKg} кг", Modifier.weight(1f))
                    // A null rep count shows as a dash, the placeholder used for every missing
                    // metric on this screen.
                    AssessmentMetric("Повторы", model.reps?.toString() ?: "—", Modifier.weight(1f))
                }
                Row(Modifier.fillMaxWidth().padding(top = 30.dp), horizontalArrangement = Arrangement.spacedBy(42.dp), verticalAlignment = Alignment.Top) {
                    // Speed keeps two decimals and fatigue becomes a whole percent, both rounded
                    // HALF_UP by formatDecimal: 0.456 shows as "0.46" and a fatigue of 12.5 shows
                    // as "13%".
                    AssessmentMetric("Средняя скорость", model.meanMcvMps?.let { it.formatDecimal(2) } ?: "—", Modifier.weight(1f))
                    AssessmentMetric("Усталость", model.fatiguePct?.let { it.formatDecimal(0) + "%" } ?: "—", Modifier.weight(1f))
                }
                HorizontalDivider(Modifier.padding(top = 16.dp), color = OutcomeInk.copy(alpha = .12f))
                Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Анализ подхода", style = outcomeInter(14, FontWeight.Normal, 18), color = OutcomeInk)
                    Text("Недоступен", style = outcomeInter(13, FontWeight.Normal, 17), color = OutcomeInk.copy(alpha = .38f))
                }
            }
            // Shown for any outcome other than continue; the title always appears, and the detail
            // only when it is not blank.
            if (!model.isContinue) {
                Column(Modifier.fillMaxWidth().padding(top = 16.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).padding(20.dp)) {
                    Text(model.decisionTitle, style = outcomeInter(30, FontWeight.Bold, 34), color = OutcomeInk)
                    if (model.decisionDetail.isNotBlank()) {
                        Text(model.decisionDetail, style = outcomeInter(14, FontWeight.Normal, 19), color = OutcomeInk.copy(alpha = .55f), modifier = Modifier.padding(top = 8.dp))
                    }
                }
            }
        }
        // The footer has only its top corners rounded. Its 29dp top padding is partly taken back
        // by the -11dp offset on the metrics row, which moves the row up without changing the
        // space it takes.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)).background(Color.White).padding(start = 20.dp, top = 29.dp, end = 20.dp, bottom = 10.dp)) {
            Row(Modifier.fillMaxWidth().offset(y = (-11).dp), horizontalArrangement = Arrangement.spacedBy(42.dp), verticalAlignment = Alignment.Top) {
                // A null recommended weight shows as a dash; the rest is formatted by clock, so 90
                // seconds reads "1:30".
                FooterMetric("Рекомендуемый вес", model.nextWeightKg?.let { "$it кг" } ?: "—", Modifier.weight(1f))
                FooterMetric("Отдых", clock(model.restSeconds), Modifier.weight(1f))
            }
            // For the stop outcome the button goes to the workout summary through onFinish;
            // otherwise it calls onContinue. Both are disabled while busy.
            AssessmentPrimaryButton(
                title = if (model.isStop) "К итогам тренировки" else "Следующий подход",
                onClick = if (model.isStop) onFinish else onContinue,
                enabled = !busy,
                modifier = Modifier.padding(top = 18.dp)
            )
        }
    }
}

/**
 * Lets the user choose the next set's weight: keep the current one, type or step another, or
 * finish. Confirm calls onKeepCurrent, or onUseLoad with the typed weight normalised to a dot
 * decimal.
 */
@Composable
fun ProgramManualScreen(
    model: ProgramManualUi,
    onKeepCurrent: () -> Unit,
    onUseLoad: (String) -> Unit,
    onRepeat: () -> Unit,
    onFinish: () -> Unit,
    busy: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The choice and the typed weight reset whenever another set or weight is shown.
    var changeWeight by remember(model.ordinal, model.currentWeightKg) { mutableStateOf(false) }
    // The typed text starts as the current weight and survives switching between the two options,
    // because only the keys reset it.
    var manualWeight by remember(model.ordinal, model.currentWeightKg) { mutableStateOf(model.currentWeightKg) }
    // Recomputed on every recomposition from the text, so the stepper warning and the confirm
    // button follow each keystroke.
    val manualValid = validManualWeight(manualWeight)
    Column(modifier.fillMaxSize().background(OutcomeDark).padding(start = 22.dp, end = 22.dp, bottom = 40.dp)) {
        Text(
            "ПОДХОД ${model.ordinal} ИЗ ${model.total} · ${model.currentWeightKg} КГ",
            color = OutcomeText.copy(alpha = .48f),
            style = outcomeMono(11, FontWeight.Medium, 14),
            modifier = Modifier.padding(top = 16.dp),
        )
        Text("Выберите вес\nсами", color = OutcomeText, style = outcomeInter(30, FontWeight.Bold, 35), modifier = Modifier.padding(top = 16.dp))
        if (model.reasonText.isNotBlank()) {
            Text(
                model.reasonText,
                color = OutcomeText.copy(alpha = .60f),
                style = outcomeInter(15, FontWeight.Normal, 20),
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        // This column takes the remaining height and scrolls, keeping the confirm and repeat
        // actions below it always visible.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ManualOption(
                title = "Оставить ${model.currentWeightKg} кг",
                subtitle = "Записать следующий подход тем же весом",
                selected = !changeWeight,
                enabled = !busy,
            ) { changeWeight = false }
            // The increment is rounded to one decimal HALF_EVEN, trimmed, and given a decimal
            // comma: 2.5 shows "2,5", 5.0 shows "5", and 1.25 shows "1,2".
            ManualOption(
                title = "Указать другой вес",
                subtitle = "Шаг ${BigDecimal.valueOf(model.incrementKg).setScale(1, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString().replace('.', ',')} кг",
                selected = changeWeight,
                enabled = !busy,
            ) { changeWeight = true }
            // The stepper exists only while the other-weight option is selected.
            if (changeWeight) {
                ManualStepper(
                    value = manualWeight,
                    increment = model.incrementKg,
                    onChange = { manualWeight = it },
                    valid = manualValid,
                    enabled = !busy,
                )
            }
            // The finish row is never drawn as selected; a tap calls onFinish at once instead of
            // changing the choice.
            ManualOption(
                title = "Закончить тренировку",
                subtitle = model.completedSetsNote,
                selected = false,
                enabled = !busy,
                action = onFinish,
            )
        }
        PrimaryOutcomeButton(
            title = "Подтвердить выбор",
            onClick = { if (changeWeight) onUseLoad(manualWeight.trim().replace(',', '.')) else onKeepCurrent() },
            enabled = !busy && (!changeWeight || manualValid),
            modifier = Modifier.padding(top = 12.dp),
        )
        OutcomeTextAction("Повторить подход", OutcomeText, onRepeat, enabled = !busy)
    }
}

/**
 * Counts down the rest before the next set. It shows a ring, the next weight, and actions to
 * start, start early, repeat the previous set or finish.
 */
@Composable
fun ProgramRestScreen(
    model: ProgramRestUi,
    onStartNext: () -> Unit,
    onRepeat: () -> Unit,
    onFinish: () -> Unit,
    busy: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Recomputed every second from the rest end time.
    val remaining by produceState(initialValue = model.endsAtMillis.remainingSeconds(), model.endsAtMillis) {
        // The loop ends only when produceState cancels its coroutine, which happens on a new
        // endsAtMillis or when the screen leaves composition. Each tick reads the wall clock again
        // instead of subtracting one, so the count stays right after delays or time in the
        // background.
        while (true) {
            value = model.endsAtMillis.remainingSeconds()
            delay(1_000L)
        }
    }
    // Both flags are keyed to the rest end time, so a new rest starts with the dialog closed and
    // the background flag cleared.
    var showEarlyStartDialog by remember(model.endsAtMillis) { mutableStateOf(false) }
    var wasBackgrounded by remember(model.endsAtMillis) { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current
    // Notes when the app leaves the foreground during the rest.
    DisposableEffect(lifecycle, model.endsAtMillis) {
        // Only ON_STOP matters, and nothing clears the flag during the same rest, so the notice
        // stays after the app returns to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> wasBackgrounded = true
                else -> Unit
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        // Removing the observer on dispose, which also runs when the lifecycle owner or end time
        // changes, leaves at most one observer registered by this effect.
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    // remainingSeconds reaches 0 only once the current time has reached endsAtMillis, since any
    // positive leftover rounds up to at least 1.
    val ready = remaining == 0
    Column(modifier.fillMaxSize().background(OutcomeDark).padding(start = 22.dp, end = 22.dp, bottom = 40.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("ОТДЫХ", color = OutcomeText.copy(alpha = .48f), style = outcomeMono(11, FontWeight.Medium, 14))
            Text("ПОДХОД ${model.nextOrdinal} ИЗ ${model.total}", color = OutcomeText.copy(alpha = .48f), style = outcomeMono(11, FontWeight.Medium, 14))
        }
        // A notice from the caller takes precedence and shows even without backgrounding; the
        // default text appears only after an ON_STOP.
        if (wasBackgrounded || model.backgroundNotice != null) {
            Text(
                model.backgroundNotice ?: "Пока приложение было в фоне, отдых шёл по таймеру.",
                Modifier.padding(top = 16.dp),
                color = OutcomeGreen,
                style = outcomeInter(14, FontWeight.Normal, 19),
            )
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        // The ring gets the live remaining seconds and the full rest length, which sets the arc
        // fraction.
        RestRing(remaining, model.restSeconds, Modifier.padding(top = 48.dp))
        Text(if (ready) "Можно начинать" else "Отдыхаем", Modifier.padding(top = 22.dp), color = if (ready) OutcomeGreen else OutcomeText, style = outcomeInter(24, FontWeight.SemiBold, 29))
        Column(Modifier.fillMaxWidth().padding(top = 42.dp).clip(RoundedCornerShape(18.dp)).background(OutcomeSurface).padding(18.dp)) {
            Text("СЛЕДУЮЩИЙ ПОДХОД", color = OutcomeText.copy(alpha = .48f), style = outcomeMono(10, FontWeight.Medium, 12))
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                Text(model.nextWeightKg, color = OutcomeText, style = outcomeMetric32())
                Text(" кг", color = OutcomeText.copy(alpha = .6f), style = outcomeInter(15, FontWeight.SemiBold, 18))
            }
        }
        }
        // The main button stays disabled until the rest ends.
        PrimaryOutcomeButton("Начать подход ${model.nextOrdinal}", onStartNext, ready && !busy, Modifier.padding(top = 12.dp))
        // Before the rest ends this link opens a confirmation dialog, whose confirm button calls
        // onStartNext without checking ready. The link disappears once the main button is enabled.
        if (!ready) OutcomeTextAction("Начать раньше", OutcomeText, { showEarlyStartDialog = true }, !busy)
        OutcomeTextAction("Повторить предыдущий подход", OutcomeText, onRepeat, !busy)
        OutcomeTextAction("Закончить тренировку", OutcomeText.copy(alpha = .62f), onFinish, !busy)
    }
    // The dialog is declared outside the column, so it overlays the whole screen instead of taking
    // part in the layout.
    if (showEarlyStartDialog) {
        AlertDialog(
            onDismissRequest = { showEarlyStartDialog = false },
            title = { Text("Начать досрочно?") },
            text = { Text("Таймер останется закреплённым, а выполненные подходы сохранятся.") },
            confirmButton = {
                Text("Начать", Modifier.clickable { showEarlyStartDialog = false; onStartNext() }.padding(12.dp), color = OutcomeGreen, style = outcomeInter(15, FontWeight.SemiBold, 20))
            },
            dismissButton = { Text("Отмена", Modifier.clickable { showEarlyStartDialog = false }.padding(12.dp), color = OutcomeText, style = outcomeInter(15, FontWeight.Medium, 20)) },
            containerColor = OutcomeSurface,
            titleContentColor = OutcomeText,
            textContentColor = OutcomeText.copy(alpha = .7f),
        )
    }
}

/**
 * «Обновление плана»: назначенный вес изменился на сервере. Пользователь
 * либо принимает новый вес, либо оставляет прежний.
 */
@Composable
fun ProgramStaleScreen(
    oldLoad: String,
    newLoad: String,
    onAcceptNew: () -> Unit,
    onKeepOld: () -> Unit,
    busy: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Shows an old and a new assigned weight; the user either accepts the new one or keeps the old
    // one.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(OutcomeDark)
            .padding(start = 22.dp, end = 22.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            "ПОДХОД · ОБНОВЛЕНИЕ ПЛАНА",
            modifier = Modifier.padding(top = 16.dp),
            color = OutcomeText.copy(alpha = 0.48f),
            style = outcomeMono(11, FontWeight.Medium, 14),
        )
        // This spacer and the one after the message share the free height equally, which centres
        // the message block between the header and the buttons.
        Spacer(Modifier.weight(1f))
        Column {
            Box(Modifier.size(12.dp).clip(CircleShape).background(OutcomeAmber))
            Text(
                "План обновлён",
                modifier = Modifier.padding(top = 14.dp),
                color = OutcomeText,
                style = outcomeInter(28, FontWeight.SemiBold, 33),
            )
            Text(
                "На сервере изменился назначенный вес: " +
                    "с $oldLoad кг на $newLoad кг.",
                modifier = Modifier.padding(top = 14.dp),
                color = OutcomeText.copy(alpha = 0.6f),
                style = outcomeInter(15, FontWeight.Normal, 20),
            )
        }
        Spacer(Modifier.weight(1f))
        // Both loads are shown exactly as passed, with only " кг" added.
        PrimaryOutcomeButton(
            "Принять новый вес ($newLoad кг)",
            onAcceptNew,
            !busy,
        )
        OutcomeTextAction(
            "Оставить прежний ($oldLoad кг)",
            OutcomeText,
            onKeepOld,
            !busy,
        )
    }
}

/**
 * Has no busy flag. The retry button appears only when onRetry is non-null; otherwise the screen
 * shows just the header, the status and the message.
 */
@Composable
fun ProgramPendingScreen(
    message: String,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(OutcomeDark)
            .padding(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("СОХРАНЯЕМ ПОДХОД", modifier = Modifier.padding(top = 16.dp), style = outcomeMono(11, FontWeight.Medium, 14), color = OutcomeText.copy(alpha = .48f))
        // As on the stale screen, the two weighted spacers centre the status block vertically.
        Spacer(Modifier.weight(1f))
        Box(Modifier.size(12.dp).clip(CircleShape).background(OutcomeAmber))
        Text("Запись ожидает отправки", modifier = Modifier.padding(top = 14.dp), style = outcomeInter(30, FontWeight.SemiBold, 35), color = OutcomeText)
        Text(message, modifier = Modifier.padding(top = 12.dp), style = outcomeInter(15, FontWeight.Normal, 20), color = OutcomeText.copy(alpha = .6f))
        Spacer(Modifier.weight(1f))
        if (onRetry != null) PrimaryOutcomeButton("Повторить отправку", onRetry)
    }
}

/**
 * Shown when the requested weight cannot be made from the saved plate set. It offers the nearest
 * lower weight if one exists, and always offers editing the plates.
 */
@Composable
fun ProgramImpossibleLayoutScreen(
    requestedKg: String,
    nearestLowerKg: String?,
    onSetNearest: () -> Unit,
    onEditPlates: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(OutcomeDark)
            .padding(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("ПОДХОД · РАСКЛАДКА", modifier = Modifier.padding(top = 16.dp), style = outcomeMono(11, FontWeight.Medium, 14), color = OutcomeText.copy(alpha = .48f))
        Spacer(Modifier.weight(1f))
        Box(Modifier.size(12.dp).clip(CircleShape).background(OutcomeAmber))
        Text("Нет точной раскладки", modifier = Modifier.padding(top = 14.dp), style = outcomeInter(28, FontWeight.SemiBold, 33), color = OutcomeText)
        // With no nearest lower weight, the text drops the suggestion and only asks to change the
        // plate set.
        val description = if (nearestLowerKg == null) {
            "Вес $requestedKg кг не собирается из сохранённого набора блинов. Измените доступный набор блинов."
        } else {
            "Вес $requestedKg кг не собирается из сохранённого набора блинов. Поставьте ближайший вес $nearestLowerKg кг или измените доступный набор блинов."
        }
        Text(description, modifier = Modifier.padding(top = 14.dp), style = outcomeInter(15, FontWeight.Normal, 19), color = OutcomeText.copy(alpha = .6f))
        Spacer(Modifier.weight(1f))
        // The set-nearest button is shown only when a nearest lower weight is given; the
        // edit-plates action is always shown.
        if (nearestLowerKg != null) PrimaryOutcomeButton("Поставить $nearestLowerKg кг", onSetNearest)
        OutcomeTextAction("Изменить набор блинов", OutcomeText, onEditPlates)
    }
}

/**
 * Value above label inside the assessment card; FooterMetric below uses the reverse order, label
 * first.
 */
@Composable
private fun AssessmentMetric(label: String, value: String, modifier: Modifier) {
    Column(modifier) {
        Text(value, color = OutcomeInk, style = aiGymMetric30Bold)
        Text(label, color = OutcomeInk.copy(alpha = 0.42f), modifier = Modifier.padding(top = 4.dp), style = outcomeInter(12, FontWeight.Medium, 16))
    }
}

/**
 * Footer variant of AssessmentMetric, with the label above the value and a normal rather than
 * medium label weight.
 */
@Composable
private fun FooterMetric(label: String, value: String, modifier: Modifier) {
    Column(modifier) {
        Text(label, color = OutcomeInk.copy(alpha = 0.42f), style = outcomeInter(12, FontWeight.Normal, 16))
        Text(value, color = OutcomeInk, modifier = Modifier.padding(top = 4.dp), style = aiGymMetric30Bold)
    }
}

// Selectable row with a radio-style indicator, a title and a subtitle.
@Composable
private fun ManualOption(
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean = true,
    action: () -> Unit,
) {
    // The whole row is the tap target. When disabled it ignores taps but looks the same.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(OutcomeSurface).clickable(enabled = enabled, onClick = action).padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring is green when selected and muted otherwise; the inner dot is drawn only when
        // selected.
        Box(Modifier.size(18.dp).border(2.dp, if (selected) OutcomeGreen else OutcomeMuted, CircleShape), contentAlignment = Alignment.Center) {
            if (selected) Box(Modifier.size(8.dp).clip(CircleShape).background(OutcomeGreen))
        }
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Text(title, color = OutcomeText, style = outcomeInter(16, FontWeight.SemiBold, 20))
            Text(subtitle, color = OutcomeText.copy(alpha = .48f), style = outcomeInter(13, FontWeight.Normal, 17), modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/**
 * The minus and plus glyphs replace the text with stepWeight's result, while the field passes raw
 * edits to onChange unchanged. Invalid text can therefore be entered and is only flagged through
 * valid.
 */
@Composable
private fun ManualStepper(value: String, increment: Double, onChange: (String) -> Unit, valid: Boolean, enabled: Boolean) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(OutcomeSurface).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("\u2212", Modifier.clickable(enabled = enabled) { onChange(stepWeight(value, -increment)) }.padding(8.dp), color = OutcomeText, style = outcomeInter(26, FontWeight.Normal, 30))
            // When disabled the field turns read-only, so the value stays visible in the same
            // style; the decimal keyboard type affects only the keyboard shown and does not
            // restrict what is typed.
            BasicTextField(value, onChange, Modifier.weight(1f), readOnly = !enabled, textStyle = aiGymMetric30Bold.copy(color = OutcomeText, textAlign = TextAlign.Center), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            Text("+", Modifier.clickable(enabled = enabled) { onChange(stepWeight(value, increment)) }.padding(8.dp), color = OutcomeText, style = outcomeInter(26, FontWeight.Normal, 30))
        }
        // Amber hint shown under the stepper whenever the caller reports the text as invalid.
        if (!valid) Text("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0432\u0435\u0441 \u043e\u0442 0,01 \u0434\u043e 1000 \u043a\u0433 (\u0434\u043e 2 \u0437\u043d\u0430\u043a\u043e\u0432)", Modifier.padding(top = 8.dp), color = OutcomeAmber, style = outcomeInter(12, FontWeight.Normal, 16))
    }
}

/**
 * Draws a 96dp rest ring: a full background circle, a light arc for the share of rest left, and
 * the clock text in the centre.
 */
@Composable
private fun RestRing(remaining: Int, total: Int, modifier: Modifier = Modifier) {
    Canvas(modifier.size(96.dp)) {
        val stroke = 7.8.dp.toPx()
        val inset = stroke / 2f
        // The radius is reduced by half the stroke width so the stroke stays inside the canvas.
        drawCircle(OutcomeSurface, radius = size.minDimension / 2f - inset, style = Stroke(stroke))
        // The arc starts at the top (-90 degrees) and sweeps clockwise in proportion to the time
        // left: 45 of 90 seconds gives 180 degrees. A total of 0 or no time left draws no arc, and
        // coerceIn caps the sweep at a full circle.
        if (total > 0 && remaining > 0) drawArc(OutcomeText, -90f, 360f * (remaining.toFloat() / total).coerceIn(0f, 1f), false, Offset(inset, inset), Size(size.width - stroke, size.height - stroke), style = Stroke(stroke, cap = StrokeCap.Round))
        drawContext.canvas.nativeCanvas.apply {
            // Text goes through the platform Paint on the native canvas; the two ARGB values match
            // OutcomeGreen and OutcomeText, so the digits turn green at zero.
            val paint = Paint().apply { color = if (remaining == 0) 0xFF6BE39A.toInt() else 0xFFF4F3F1.toInt(); textAlign = Paint.Align.CENTER; textSize = 22.1.sp.toPx(); typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) }
            // Half the sum of ascent and descent is subtracted from the centre so the glyphs sit
            // visually centred on the baseline, not above it.
            drawText(clock(remaining), size.width / 2, size.height / 2 - (paint.ascent() + paint.descent()) / 2, paint)
        }
    }
}

/**
 * Passes straight through to ActionButton; used for the assessment footer.
 */
@Composable
private fun AssessmentPrimaryButton(
    title: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) = ActionButton(
    title = title,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
)

/**
 * Same pass-through to ActionButton, used by the dark-themed screens.
 */
@Composable
private fun PrimaryOutcomeButton(
    title: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) = ActionButton(
    title = title,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
)

/**
 * Full-width text link, at least 44dp tall so it stays easy to tap. It draws the given color at
 * 0.48 alpha.
 */
@Composable
private fun OutcomeTextAction(
    title: String,
    color: Color,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    Text(
        title,
        color = color.copy(alpha = .48f),
        style = outcomeInter(15, FontWeight.Medium, 20),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
            .clickable(enabled = enabled, onClick = onClick).padding(vertical = 12.dp),
    )
}

/**
 * Copies bodyLarge from the app typography and overrides only size, weight and line height, all in
 * sp; the other styles below build on it.
 */
internal fun outcomeInter(size: Int, weight: FontWeight, line: Int): TextStyle =
    aiGymTypography.bodyLarge.copy(fontSize = size.sp, fontWeight = weight, lineHeight = line.sp)

/**
 * Large bold style for the next weight on the rest screen, with line height equal to font size.
 */
private fun outcomeMetric32() = outcomeInter(32, FontWeight.Bold, 32)

/**
 * outcomeInter with only the font family swapped to monospace, used for the small caps headers.
 */
private fun outcomeMono(size: Int, weight: FontWeight, line: Int) =
    outcomeInter(size, weight, line).copy(fontFamily = FontFamily.Monospace)

/**
 * Minutes and zero-padded seconds, with negatives clamped to 0: 75 gives "1:15" and -5 gives
 * "0:00". Locale.US keeps the digits ASCII.
 */
private fun clock(seconds: Int) = "%d:%02d".format(Locale.US, max(0, seconds) / 60, max(0, seconds) % 60)
// Rounds up, so a partly elapsed second still counts as remaining.
private fun Long.remainingSeconds() = max(0, ((this - System.currentTimeMillis() + 999) / 1000).toInt())
/**
 * Rounds HALF_UP to the scale, then strips trailing zeros. toPlainString avoids exponent form:
 * 10.0 at scale 0 strips to 1E+1 but prints as "10".
 */
private fun Double.formatDecimal(scale: Int) = BigDecimal.valueOf(this).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
/**
 * Accepts a comma or a dot after trimming. The number must be above zero, at most 1000 and have at
 * most two decimals: "12,5" passes, while "0", "12.345" and "" fail. Unparsable text is caught as
 * NumberFormatException and reported as false.
 */
private fun validManualWeight(value: String): Boolean {
    try {
        val decimal = BigDecimal(value.trim().replace(',', '.'))
        // The <= comparison uses compareTo, so "1000.00" counts as equal to 1000 and is accepted.
        if (decimal.signum() > 0 && decimal <= BigDecimal("1000") && decimal.scale() <= 2) {
            return true
        }
    } catch (e: NumberFormatException) {
    }
    return false
}
/**
 * Text that does not parse counts as zero, and the result is never below 0.01. So "" plus 2.5
 * gives "2.5", and "1" minus 2.5 clamps to "0.01".
 */
private fun stepWeight(value: String, delta: Double): String {
    val current = value.trim().replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ZERO
    // BigDecimal.valueOf takes the double's shortest decimal form, so a 2.5 step adds exactly 2.5.
    // The sum is rounded to two decimals and trimmed, so 60.00 comes back as "60".
    return current.add(BigDecimal.valueOf(delta)).max(BigDecimal("0.01")).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
