/*
 * Shows a modal weight-entry sheet over the full window and returns the result through one of two
 * callbacks. The typed text lives in local state and is checked only when the save button is
 * tapped. A bad value sets an error flag, and the next edit clears it. Every exit, whether an
 * outside tap, back, cancel or a valid save, passes its callback to the shared sheet state's
 * dismiss rather than calling it directly. A focus requester attached to the field is triggered
 * once after composition so the keypad opens immediately.
 */
package com.renrerel.aigym.feature.settings.equipment.ui

import androidx.compose.foundation.background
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

// Bottom-pinned sheet dialog for entering a weight in kg; accepts values
// from 5 to 30 and shows an error hint otherwise.
@Composable
fun WeightInputDialog(
    initialText: String,
    onSave: (Double) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on initialText, so a new initial value from the caller resets the field, while the
    // user's own edits survive recomposition.
    var text by remember(initialText) { mutableStateOf(initialText) }
    // Starts hidden and becomes true only after a rejected save.
    var errorVisible by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // One state object drives both the sheet's presentation modifier and all three dismiss paths,
    // so they stay in step.
    val sheetState = rememberSheetPresentationState()

    // Turning off the platform default width lets the Box span the whole window. The sheet's side
    // margins then come only from its own horizontal padding.
    Dialog(
        onDismissRequest = { sheetState.dismiss(onCancel) },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // imePadding lifts the sheet above the keyboard; BottomCenter
            // keeps it pinned to the bottom.
            Column(
                modifier = Modifier
                    .sheetPresentation(sheetState)
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .height(260.dp)
                    .background(EquipmentDark.surface, RoundedCornerShape(22.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Вес, кг",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = EquipmentDark.text,
                    style = aiGymTypography.titleMedium.copy(
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )

                // Any edit hides the error at once, so the hint reflects only the last rejected
                // attempt. Input is not filtered here; the decimal keyboard is only a hint, so
                // letters can still arrive and are left to the save check.
                BasicTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        errorVisible = false
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus),
                    textStyle = aiGymTypography.bodyLarge.copy(
                        color = EquipmentDark.text,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                        lineHeight = 34.sp,
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                    ),
                    singleLine = true,
                )

                // When there is no error, the Spacer fills the hint's slot so the row of buttons
                // keeps some space above it inside the fixed-height column.
                if (errorVisible) {
                    Text(
                        text = "Введите вес от 5 до 30 кг",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = EquipmentDark.critical,
                        style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp),
                    )
                } else {
                    Spacer(Modifier.height(16.dp))
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the cancel label all width left over, which pushes the save
                    // label to the right end of the row.
                    Text(
                        text = "Отмена",
                        modifier = Modifier
                            .weight(1f)
                            .clickable {
                                sheetState.dismiss(onCancel)
                            }
                            .padding(vertical = 10.dp),
                        color = Color(0xFF0A84FF),
                        style = aiGymTypography.bodyMedium.copy(
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Normal,
                        ),
                    )
                    Text(
                        text = "Готово",
                        modifier = Modifier
                            .clickable {
                                // Trims the text and accepts a comma as the decimal separator, so
                                // " 12,5 " becomes "12.5" and parses to 12.5. Text that isn't a
                                // number gives null.
                                val parsed = text.trim().replace(',', '.').toDoubleOrNull()
                                if (parsed == null || !parsed.isFinite() || parsed !in 5.0..30.0) {
                                    errorVisible = true
                                } else {
                                    // Only a value that passed the checks above reaches onSave,
                                    // and it is handed over through dismiss like the cancel path.
                                    sheetState.dismiss { onSave(parsed) }
                                }
                            }
                            .padding(vertical = 10.dp),
                        color = Color(0xFF0A84FF),
                        style = aiGymTypography.bodyMedium.copy(
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
        }
        // Focus is requested after the dialog content's first composition, when the requester is
        // attached to the text field. Focus lets the keypad open at once.
        LaunchedEffect(Unit) { focus.requestFocus() }
    }
}
