/*
 * Provides a weight picker for rep-max estimates: minus and plus buttons move the weight in 2.5 kg
 * steps within 20–300 kg, and a tappable value opens a bottom-sheet dialog where the weight can be
 * typed. The caller owns the weight. Every change goes out through onWeightChange and comes back
 * as a new weightKg, so the picker itself keeps only whether the editor is open. The editor seeds
 * its text from the current weight and checks the parsed number against the same bounds on
 * "Готово". Save and cancel both go through the sheet state's dismiss, passing the callback to
 * run.
 */
package com.renrerel.aigym.feature.progress.ui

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.core.design.rememberSheetPresentationState
import com.renrerel.aigym.core.design.sheetPresentation
import com.renrerel.aigym.feature.progress.presentation.repMaxEstimateText
import java.math.BigDecimal
import kotlin.math.abs

/**
 * Step and bounds are BigDecimal, so repeated steps stay exact decimals: 20 plus 2.5 twice is
 * exactly 25.0, with no binary rounding drift.
 */
private val RepMaxWeightStep: BigDecimal = BigDecimal("2.5")
/**
 * Both bounds are inclusive, and both the step buttons and the typed-value check enforce them.
 */
private val RepMaxWeightMin: BigDecimal = BigDecimal("20")
private val RepMaxWeightMax: BigDecimal = BigDecimal("300")

@Composable
fun RepMaxWeightInput(
    weightKg: BigDecimal,
    onWeightChange: (BigDecimal) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // This is the only local state; the weight value is hoisted to the caller.
    var editing by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(RepMaxDark.surface, RoundedCornerShape(16.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check tests the value after one step. For example, 22.5 − 2.5 = 20 is allowed, but a
        // typed 21.3 − 2.5 = 18.8 disables minus. An off-grid typed value stays off-grid when
        // stepped: 21.3 + 2.5 = 23.8.
        val canDecrease = weightKg.subtract(RepMaxWeightStep) >= RepMaxWeightMin
        RepMaxWeightStepButton(
            title = "−",
            enabled = enabled && canDecrease,
            onClick = { onWeightChange(weightKg.subtract(RepMaxWeightStep)) },
        )
        // Tapping the value opens the editor. The clickable is gated by enabled, so a disabled
        // picker cannot open it.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(46.dp)
                .background(Color(0xFF0E1011), RoundedCornerShape(14.dp))
                .clickable(enabled = enabled) { editing = true }
                .testTag("solo.weight.editor")
                .semantics(mergeDescendants = false) {
                    // The box is exposed as a button with its own label, since mergeDescendants is
                    // false and the inner texts stay separate nodes.
                    role = Role.Button
                    contentDescription = "Изменить вес"
                },
            contentAlignment = Alignment.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The displayed weight uses the same formatting as the editor's initial text and
                // the range error message.
                Text(
                    text = weightKg.repMaxEstimateText(),
                    color = RepMaxDark.text,
                    style = aiGymTypography.bodyLarge.copy(
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    ),
                )
                Text("кг", color = RepMaxDark.text.copy(alpha = 0.5f), style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp))
            }
        }
        // This mirrors the minus check: 297.5 + 2.5 = 300 is allowed, but 298 + 2.5 = 300.5
        // disables plus.
        val canIncrease = weightKg.add(RepMaxWeightStep) <= RepMaxWeightMax
        RepMaxWeightStepButton(
            title = "+",
            enabled = enabled && canIncrease,
            onClick = { onWeightChange(weightKg.add(RepMaxWeightStep)) },
        )
    }

    // The editor is composed only while editing is true. Closing it drops its text and error
    // state, and reopening seeds the text again from the current weight.
    if (editing) {
        RepMaxWeightEditor(
            initialWeight = weightKg,
            onSave = {
                onWeightChange(it)
                editing = false
            },
            onCancel = { editing = false },
        )
    }
}

/**
 * Each step button is a 46 dp bordered square. Its content description is the glyph itself, so
 * screen readers announce "−" or "+".
 */
@Composable
private fun RepMaxWeightStepButton(
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(46.dp)
            .border(1.5.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = title },
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = RepMaxDark.text, style = aiGymTypography.bodyLarge.copy(fontSize = 22.sp, fontWeight = FontWeight.SemiBold))
    }
}

/**
 * Shows a modal bottom sheet with a decimal text field. It reports a parsed, in-range weight
 * through onSave or reports closing through onCancel, and it never changes the weight by itself.
 */
@Composable
private fun RepMaxWeightEditor(
    initialWeight: BigDecimal,
    onSave: (BigDecimal) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on initialWeight, so if the caller's weight changes while the sheet is open, the text
    // resets to the new value and discards what was typed.
    var text by remember(initialWeight) { mutableStateOf(initialWeight.repMaxEstimateText()) }
    // The error appears only after a failed submit, and any edit in the field clears it.
    var showError by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val sheetState = rememberSheetPresentationState()
    // Back presses and outside taps (through onDismissRequest) and the "Отмена" text all route
    // through this lambda. It hands onCancel to the sheet state's dismiss, which is how the
    // parent's editing flag gets cleared on cancel.
    val closeSheet = remember(sheetState, onCancel) {
        {
            sheetState.dismiss(onCancel)
        }
    }
    // Turning off the platform default width lets the sheet span the full screen width.
    Dialog(
        onDismissRequest = closeSheet,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // A translucent scrim fills the dialog. imePadding lifts the bottom-anchored sheet above
        // the keyboard so the field stays visible.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.32f))
                .imePadding(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(
                modifier = Modifier
                    .sheetPresentation(sheetState)
                    .fillMaxWidth()
                    .height(260.dp)
                    .background(
                        RepMaxDark.surface,
                        RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp, bottomStart = 0.dp, bottomEnd = 0.dp),
                    )
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Вес, кг", modifier = Modifier.align(Alignment.CenterHorizontally), color = RepMaxDark.text, style = aiGymTypography.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
                // Input is kept as raw text and parsed only on submit, so partial entries such as
                // "12," are allowed while typing.
                BasicTextField(
                    value = text,
                    onValueChange = { text = it; showError = false },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).testTag("solo.weight.input"),
                    textStyle = aiGymTypography.headlineLarge.copy(
                        color = RepMaxDark.text,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // When no error is shown, a spacer holds space in its place.
                if (showError) {
                    Text(
                        "Введите вес от ${RepMaxWeightMin.repMaxEstimateText()} до ${RepMaxWeightMax.repMaxEstimateText()} кг",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = Color(0xFFF2603E),
                        style = aiGymTypography.bodyMedium.copy(fontSize = 13.sp),
                    )
                } else {
                    Spacer(Modifier.height(16.dp))
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Отмена",
                        modifier = Modifier.weight(1f).clickable { closeSheet() }.padding(vertical = 10.dp).semantics { role = Role.Button },
                        color = Color(0xFF0A84FF),
                        style = aiGymTypography.bodyMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.Normal),
                    )
                    // This lambda is rebuilt when text, the sheet state or onSave changes, so it
                    // validates the current entry. Examples: "19,5" becomes 19.5, which is below
                    // 20 and shows the error; "abc" parses to null and shows the error; "300"
                    // passes and is saved.
                    val submitWeight = remember(text, sheetState, onSave) {
                        {
                            val weight = text.toRepMaxWeightOrNull()
                            // A null parse and an out-of-range value are treated the same, with
                            // one error message naming the inclusive bounds.
                            if (weight == null || weight < RepMaxWeightMin || weight > RepMaxWeightMax) {
                                showError = true
                            } else {
                                // onSave runs inside the dismiss call, so the weight is reported
                                // only through the sheet state's dismiss and never while the error
                                // is shown.
                                sheetState.dismiss { onSave(weight) }
                            }
                        }
                    }
                    Text(
                        "Готово",
                        modifier = Modifier
                            .clickable { submitWeight() }
                            .padding(vertical = 10.dp)
                            .semantics { role = Role.Button },
                        color = Color(0xFF0A84FF),
                        style = aiGymTypography.bodyMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
        // Inside the dialog's content, so the requester is attached to the field. Keyed on Unit,
        // so focus is requested once when the editor enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }
}

// Accepts a comma as decimal separator; values outside the double range are rejected.
private fun String.toRepMaxWeightOrNull(): BigDecimal? =
    this.trim().replace(',', '.').toBigDecimalOrNull()?.takeIf { abs(it.toDouble()) <= Double.MAX_VALUE }
