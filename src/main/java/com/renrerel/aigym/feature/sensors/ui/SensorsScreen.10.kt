/*
 * Two private composables: a labelled numeric input that scrolls itself into view when focused,
 * and a static barbell sketch with three one-line captions. ActivationInput keeps no text state of
 * its own; the caller owns the value and receives edits through onInputChange. Its focus callback
 * and the keyboard's Done action are the only event handling here. BarbellExplanation is pure
 * layout built from sized boxes and weighted text. It is the only user of the three file-level
 * colors.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val SensorsDarkRaised = Color(0xFFF7F7F7)

private val SensorsDarkText = Color(0xFF212325)

private val SensorsDarkCaption = SensorsDarkText.copy(alpha = 0.45f)

/**
 * The same requester is attached to the outer column and triggered from the card's focus handler,
 * so both must refer to one instance per field.
 */
@Composable
private fun ActivationInput(
    label: String,
    requester: BringIntoViewRequester,
    title: String,
    subtitle: String,
    input: String,
    onInputChange: (String) -> Unit,
    error: String?,
    modifier: Modifier = Modifier,
) {
    // This can be null when no soft keyboard controller is available; the safe call below then
    // makes Done do nothing.
    val keyboard = LocalSoftwareKeyboardController.current
    // bringIntoView is a suspend call, so it needs a coroutine; this scope is tied to the
    // composition and is cancelled when the input leaves it.
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme
    Column(modifier = modifier.yazOwnerBringIntoView(requester), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        YazInputCard(
            title = title,
            subtitle = subtitle,
            value = input,
            onValueChange = onInputChange,
            keyboardType = KeyboardType.Number,
            keyboardActions =
                KeyboardActions(onDone = {
                    keyboard?.hide()
                }),
            // Scrolls the field into view as soon as it gains focus.
            modifier = Modifier.onFocusChanged {
                // The callback runs on every focus change, including losing focus; only gaining
                // focus launches a scroll.
                if (it.isFocused) {
                    scope.launch { requester.bringIntoView() }
                }
            },
        )
        FormHelperError(supporting = label, error = error)
    }
}

// Sketch of a barbell (plates, collars, bar) with hand labels as seen by a lifter lying on the bench.
@Composable
private fun BarbellExplanation(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().background(SensorsDarkRaised, RoundedCornerShape(18.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The collar and plate widths are fixed, and the weighted middle bar takes what is left.
        // For example, on a 300 dp wide card the 20 dp padding leaves 260 dp, so the bar gets 260
        // − 2·34 − 2·11 = 170 dp. The 52 dp plates set the row height, and the thinner boxes are
        // centred on them.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.width(34.dp).height(7.dp).background(Color.Gray, RoundedCornerShape(2.dp)))
            Box(modifier = Modifier.width(11.dp).height(52.dp).background(Color(0xFFD62E29), RoundedCornerShape(3.dp)))
            Box(modifier = Modifier.weight(1f).height(9.dp).background(Color.Gray.copy(alpha = 0.7f)))
            Box(modifier = Modifier.width(11.dp).height(52.dp).background(Color(0xFFD62E29), RoundedCornerShape(3.dp)))
            Box(modifier = Modifier.width(34.dp).height(7.dp).background(Color.Gray, RoundedCornerShape(2.dp)))
        }
        // Weights 1 : 1.45 : 1 give the centre caption about 42% of the width and each side about
        // 29%. Each caption is a single line and steps its font size down from 10 sp toward 7 sp
        // in 0.2 sp steps to fit its share.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "L · ЛЕВАЯ РУКА",
                modifier = Modifier.weight(1f),
                color = SensorsDarkCaption,
                textAlign = TextAlign.Start,
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 7.sp,
                    maxFontSize = 10.sp,
                    stepSize = 0.2.sp,
                ),
                style = mono(10.sp),
            )
            // This uses a lower alpha than the two hand captions (0.35 against 0.45), so the
            // centre text is drawn fainter.
            Text(
                "КАК ВИДИТ АТЛЕТ ЛЁЖА",
                modifier = Modifier.weight(1.45f),
                color = SensorsDarkText.copy(alpha = 0.35f),
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 7.sp,
                    maxFontSize = 10.sp,
                    stepSize = 0.2.sp,
                ),
                style = mono(10.sp),
            )
            Text(
                "R · ПРАВАЯ РУКА",
                modifier = Modifier.weight(1f),
                color = SensorsDarkCaption,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 7.sp,
                    maxFontSize = 10.sp,
                    stepSize = 0.2.sp,
                ),
                style = mono(10.sp),
            )
        }
    }
}
