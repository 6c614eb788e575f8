/*
 * Shows a modal bottom sheet where the user edits a body weight in kilograms and then confirms or
 * cancels it. The text state starts from the given weight, formatted to one decimal place. It is
 * parsed again on every recomposition, and that result controls both the keyboard's Done action
 * and the confirm button through one shared save lambda. Dismissing the sheet and pressing the
 * cancel button both call onCancel, and onSave only ever receives a value that passed the range
 * check. A private helper draws both action buttons and changes their colours and clickability
 * according to an enabled flag.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymMetric30Bold
import com.renrerel.aigym.core.design.aiGymTypography

import java.util.Locale

/**
 * Nothing here hides the sheet after onSave or onCancel, so it stays on screen until the caller
 * stops composing this function.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MeasurementWeightEditor(
    weight: Double,
    onSave: (Double) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on weight, so a new weight from the caller throws away any typed text. Locale.US
    // forces a dot separator whatever the device locale, so for example 72.36 becomes "72.4".
    var text by remember(weight) { mutableStateOf(String.format(Locale.US, "%.1f", weight)) }
    // Accepts both comma and dot as decimal separator; values outside 0.1..500 are rejected.
    val parsed = text.replace(',', '.').toDoubleOrNull()?.takeIf { it in 0.1..500.0 }
    // Remembered so the same requester survives recomposition and stays bound to the text field
    // below.
    val focusRequester = remember { FocusRequester() }
    // Rebuilt whenever parsed or onSave changes, so both the Done action and the confirm button
    // call a lambda that sees the current parse result. When parsed is null the lambda does
    // nothing, so pressing Done on invalid input has no effect.
    val save = remember(parsed, onSave) { { if (parsed != null) onSave(parsed) } }

    // Swiping the sheet down or tapping outside it goes to onCancel, the same as the cancel
    // button, so typed text is discarded.
    ModalBottomSheet(
        onDismissRequest = onCancel,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MeasurementVisualStyle.background,
        contentColor = MeasurementVisualStyle.ink,
        dragHandle = { BottomSheetDefaults.DragHandle(color = MeasurementVisualStyle.secondary) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                text = "Вес, кг",
                color = MeasurementVisualStyle.ink,
                style = aiGymTypography.titleLarge.copy(
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // Every keystroke is stored unfiltered and checked only through parsed, so invalid
            // text stays visible while the confirm button is greyed out.
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .background(MeasurementVisualStyle.raised, RoundedCornerShape(16.dp))
                    .focusRequester(focusRequester)
                    .padding(horizontal = 18.dp),
                textStyle = aiGymMetric30Bold.copy(color = MeasurementVisualStyle.ink),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { save() }),
                singleLine = true,
                cursorBrush = SolidColor(MeasurementVisualStyle.ink),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) { innerTextField() }
                },
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                MeasurementWeightAction(
                    text = "Отмена",
                    enabled = true,
                    onClick = onCancel,
                    modifier = Modifier.weight(1f),
                )
                // Enabled only while parsed is non-null. With text "abc" it is drawn in the
                // surface colour and has no click handler.
                MeasurementWeightAction(
                    text = "Готово",
                    enabled = parsed != null,
                    onClick = save,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Inside the sheet's content, so the requester is attached to the field. Keyed on Unit, so
        // focus is requested once when the sheet enters composition, not on every recomposition or
        // weight change.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }
}

/**
 * When disabled, the clickable modifier is left out entirely rather than disabled, so the button
 * shows no ripple and exposes no click action to accessibility services.
 */
@Composable
private fun MeasurementWeightAction(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .height(52.dp)
            .background(
                if (enabled) MeasurementVisualStyle.ink else MeasurementVisualStyle.surface,
                RoundedCornerShape(16.dp),
            )
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The label colour follows the background: background-coloured text on ink when enabled,
        // and secondary-coloured text on surface when disabled.
        Text(
            text = text,
            color = if (enabled) MeasurementVisualStyle.background else MeasurementVisualStyle.secondary,
            style = aiGymTypography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
