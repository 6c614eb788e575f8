/*
 * Renders the step before a set is recorded: a header, the exercise, a weight picker, the state of
 * the left and right sensors and a start button. The weight is held by the caller. Every stepper
 * tap, chip tap or editor save sends the new value through onWeightChanged, and the screen shows
 * whatever weightKg it is given on the next recomposition. The only local state is the
 * editingWeight flag, which opens the FreeSetWeightEditor bottom sheet and is cleared on save or
 * cancel. Recording can start only while both sensors report connected.
 */
package com.renrerel.aigym.feature.freeset.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * minWeightKg and maxWeightKg bound both the stepper path and the editor's validation, while
 * stepKg drives only the round minus and plus buttons. Passing null for onSelectExercise leaves
 * the exercise card inert and without its arrow.
 */
@Composable
fun FreeSetPreparationScreen(
    weightKg: Double,
    isQuickSet: Boolean,
    ordinal: Int,
    exerciseTitle: String,
    leftConnected: Boolean,
    rightConnected: Boolean,
    minWeightKg: Double,
    maxWeightKg: Double,
    stepKg: Double,
    onWeightChanged: (Double) -> Unit,
    onSelectExercise: (() -> Unit)? = null,
    onStartRecording: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This flag is kept with remember, not rememberSaveable, so an open editor closes if this
    // composable leaves composition and is recreated.
    var editingWeight by remember { mutableStateOf(false) }
    // A single flag feeds the start button's look, its text colour and whether it can be tapped,
    // so these three cannot disagree.
    val bothConnected = leftConnected && rightConnected
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(FreeSetColors.background)
            .padding(horizontal = 22.dp)
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The set ordinal appears only in the non-quick header; for quick sets it is ignored.
            Text(text = if (isQuickSet) "БЫСТРЫЙ ПОДХОД" else "СВЕРХ ПЛАНА · ПОДХОД $ordinal", color = FreeSetColors.muted, style = freeMono(11, FontWeight.Medium, letterSpacing = 0.88))
            Spacer(Modifier.weight(1f))
            Text(
                text = "Закрыть",
                modifier = Modifier.clickable(onClick = onClose),
                color = FreeSetColors.text.copy(alpha = 0.5f),
                style = freeInter(15, FontWeight.Medium),
            )
        }
        Text(
            text = if (isQuickSet) "Быстрый подход" else "Дополнительный подход",
            modifier = Modifier.padding(top = 22.dp),
            color = FreeSetColors.text,
            style = freeInter(30, FontWeight.Bold, letterSpacing = -0.9),
        )
        ExerciseCard(title = exerciseTitle, action = onSelectExercise, modifier = Modifier.padding(top = 18.dp))
        // Each step is computed from the weightKg currently shown plus the delta, and the sum goes
        // through clampFreeWeight with the screen's bounds before it reaches the caller. For
        // example, 80 with delta -5 and bounds 0..200 sends clampFreeWeight(75.0, 0.0, 200.0).
        WeightCard(
            weight = weightKg,
            onStep = { delta -> onWeightChanged(clampFreeWeight(weightKg + delta, minWeightKg, maxWeightKg)) },
            step = stepKg,
            onEdit = { editingWeight = true },
            modifier = Modifier.padding(top = 10.dp),
        )
        SensorsCard(left = leftConnected, right = rightConnected, modifier = Modifier.padding(top = 10.dp))
        // The weighted spacer takes the leftover height of the column, which pins the start button
        // to the bottom.
        Spacer(Modifier.height(14.dp).weight(1f))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(62.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (bothConnected) FreeSetColors.text else FreeSetColors.disabledButton)
                .clickable(enabled = bothConnected, onClick = onStartRecording),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Начать запись подхода",
                color = if (bothConnected) FreeSetColors.background else FreeSetColors.text.copy(alpha = 0.35f),
                style = freeInter(18, FontWeight.Bold),
            )
        }
    }
    // The editor is composed outside the Column because it is a modal sheet. It appears only while
    // the flag is set, and both of its callbacks clear the flag.
    if (editingWeight) {
        FreeSetWeightEditor(
            initial = weightKg,
            min = minWeightKg,
            max = maxWeightKg,
            onSave = {
                onWeightChanged(it)
                editingWeight = false
            },
            onCancel = { editingWeight = false },
        )
    }
}

/**
 * Shows the exercise title. The whole card becomes a tap target, with a trailing arrow, only when
 * action is non-null.
 */
@Composable
private fun ExerciseCard(title: String, action: (() -> Unit)?, modifier: Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(FreeSetColors.card)
            .then(if (action != null) Modifier.clickable(onClick = action) else Modifier)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text("УПРАЖНЕНИЕ", color = FreeSetColors.muted, style = freeMono(10, FontWeight.Medium, letterSpacing = 0.9))
            Text(title, modifier = Modifier.padding(top = 5.dp), color = FreeSetColors.text, style = freeInter(18, FontWeight.SemiBold, letterSpacing = -0.18))
        }
        Spacer(Modifier.weight(1f))
        if (action != null) Text("→", color = FreeSetColors.text.copy(alpha = 0.35f), style = freeInter(14, FontWeight.SemiBold))
    }
}

/**
 * Lays out the weight stepper, the tappable value and a row of fixed-size jump chips. Every change
 * goes out through onStep, and the card keeps no state of its own.
 */
@Composable
private fun WeightCard(weight: Double, onStep: (Double) -> Unit, step: Double, onEdit: () -> Unit, modifier: Modifier) {
    Column(modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(FreeSetColors.card).padding(18.dp)) {
        Text("ВЕС НА ШТАНГЕ", color = FreeSetColors.muted, style = freeMono(10, FontWeight.Medium, letterSpacing = 0.9))
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The minus button sends the negated step, so with step 2.5 it reports -2.5.
            WeightRound("−") { onStep(-step) }
            // BoxWithConstraints exposes the pixel width left between the two round buttons, which
            // the fit calculation below needs. Tapping anywhere in this area opens the editor.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).clickable(onClick = onEdit),
                contentAlignment = Alignment.BottomCenter,
            ) {
                val text = freeKg(weight)
                val measurer = rememberTextMeasurer()
                val unitStyle = freeInter(17, FontWeight.SemiBold)
                // Both measurements use the full 56sp style, so the scale below is relative to the
                // largest size the value can take.
                val unitWidth = measurer.measure("кг", style = unitStyle).size.width
                val maxValueStyle = freeInter(56, FontWeight.Bold, letterSpacing = -2.24)
                val valueWidth = measurer.measure(text, style = maxValueStyle).size.width
                val density = LocalDensity.current
                // Shrink the value font so the number and unit fit the available width
                val availableWidth = (constraints.maxWidth - unitWidth - with(density) { 7.dp.roundToPx() }).toFloat()
                // For example, a width of 300px, a unit of 30px and 7dp rounding to 18px leave
                // 252px. A value 280px wide gives 0.9, so the font becomes 50.4sp. A value 400px
                // wide would give 0.63, which is raised to the 0.7 floor. An empty value measures
                // 0 wide and divides to infinity, which is coerced to 1.
                val fitScale = (availableWidth / valueWidth).coerceIn(0.7f, 1f)
                Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // softWrap false with maxLines 1 keeps the number on one line, so only the
                    // font scale changes its width.
                    Text(text, modifier = Modifier.alignByBaseline(), color = FreeSetColors.text, softWrap = false, maxLines = 1, style = maxValueStyle.copy(fontSize = 56.sp * fitScale))
                    Text("кг", modifier = Modifier.alignByBaseline().padding(start = 7.dp), color = FreeSetColors.text.copy(alpha = 0.55f), style = unitStyle)
                }
            }
            WeightRound("+") { onStep(step) }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // These chip deltas are fixed and do not depend on stepKg. They still pass through
            // onStep, so they are clamped the same way as the round buttons.
            listOf("−2,5" to -2.5, "−5" to -5.0, "+5" to 5.0, "+10" to 10.0).forEach { (label, delta) ->
                Text(
                    text = label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(FreeSetColors.text.copy(alpha = 0.07f))
                        .clickable { onStep(delta) }
                        .padding(horizontal = 13.dp, vertical = 7.dp),
                    color = FreeSetColors.text.copy(alpha = 0.7f),
                    style = freeMono(13, FontWeight.Medium),
                )
            }
        }
    }
}

/**
 * A 58dp circular tap target that runs action on every tap. It does not repeat while held.
 */
@Composable
private fun WeightRound(label: String, action: () -> Unit) {
    Box(
        modifier = Modifier.size(58.dp).clip(CircleShape).background(FreeSetColors.text.copy(alpha = 0.08f)).clickable(onClick = action),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = FreeSetColors.text, style = freeInter(26, FontWeight.SemiBold))
    }
}

/**
 * The status text turns amber unless both sides are connected, and each side also gets its own
 * pill.
 */
@Composable
private fun SensorsCard(left: Boolean, right: Boolean, modifier: Modifier) {
    val allConnected = left && right
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(FreeSetColors.card)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text("ДАТЧИКИ", color = FreeSetColors.muted, style = freeMono(10, FontWeight.Medium, letterSpacing = 0.9))
            Text(
                text = if (allConnected) "L и R подключены" else "Подключите датчики",
                modifier = Modifier.padding(top = 5.dp),
                color = if (allConnected) FreeSetColors.text else FreeSetColors.amber,
                style = freeInter(16, FontWeight.SemiBold),
            )
        }
        Spacer(Modifier.weight(1f))
        SensorPill("L", left)
        Spacer(Modifier.width(12.dp))
        SensorPill("R", right)
    }
}

/**
 * The dot is green when connected and red otherwise, next to the side label.
 */
@Composable
private fun SensorPill(side: String, connected: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(9.dp).clip(CircleShape).background(if (connected) FreeSetColors.green else FreeSetColors.red))
        Text(side, modifier = Modifier.padding(start = 6.dp), color = FreeSetColors.text.copy(alpha = 0.5f), style = freeMono(12, FontWeight.Medium))
    }
}

/**
 * A modal sheet for typing an exact weight. It calls onSave only with a finite value inside
 * min..max, and calls onCancel from the cancel text or from dismissing the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FreeSetWeightEditor(initial: Double, min: Double, max: Double, onSave: (Double) -> Unit, onCancel: () -> Unit) {
    // The text is keyed on initial, so a new initial value resets the field to its formatted form
    // even while the sheet is open.
    var text by remember(initial) { mutableStateOf(freeKg(initial)) }
    // The error flag is not keyed on initial, so a shown error stays until the user edits the
    // text.
    var error by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // skipPartiallyExpanded opens the sheet straight to full height, and any swipe or scrim
    // dismissal is treated as cancel.
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = FreeSetColors.card,
        contentColor = FreeSetColors.text,
    ) {
        Column(modifier = Modifier.fillMaxWidth().height(260.dp).padding(horizontal = 24.dp, vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Вес, кг", color = FreeSetColors.text, style = freeInter(17, FontWeight.SemiBold))
            BasicTextField(
                value = text,
                onValueChange = { text = it; error = false },
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp).focusRequester(focus),
                textStyle = freeMono(28, FontWeight.Bold).copy(color = FreeSetColors.text, textAlign = TextAlign.Center),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            // The message shows the allowed range using the same formatter as the field, so it
            // matches what the user typed.
            if (error) Text("Введите вес от ${freeKg(min)} до ${freeKg(max)} кг", modifier = Modifier.padding(top = 10.dp), color = FreeSetColors.red, style = freeInter(13, FontWeight.Normal))
            Spacer(Modifier.weight(1f))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text("Отмена", modifier = Modifier.clickable(onClick = onCancel).padding(vertical = 12.dp), color = FreeSetColors.text, style = freeInter(16, FontWeight.Medium))
                Spacer(Modifier.weight(1f))
                Text(
                    text = "Готово",
                    modifier = Modifier.clickable {
                        // For example, " 82,5 " trims and becomes "82.5", which parses to 82.5.
                        // With bounds 0..200 it is kept; with max 80 it is rejected. "abc", "NaN"
                        // and "Infinity" all end up null, the last two because of the isFinite
                        // check.
                        val value = text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it in min..max }
                        // On a rejected value the sheet stays open and shows the error. On success
                        // only onSave runs, and the caller decides whether to close the sheet.
                        if (value == null) error = true else onSave(value)
                    }.padding(vertical = 12.dp),
                    color = FreeSetColors.text,
                    style = freeInter(16, FontWeight.SemiBold),
                )
            }
        }
        // Inside the sheet's content, so the requester is attached to the field. Runs once each
        // time the editor enters composition, which happens every time the sheet is opened.
        LaunchedEffect(Unit) { focus.requestFocus() }
    }
}
