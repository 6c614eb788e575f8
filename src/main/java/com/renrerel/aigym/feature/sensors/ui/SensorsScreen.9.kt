package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val SensorsDarkSurface = Color(0xFFF0F0F0)
private val SensorsDarkButton = Color(0xFFDBDBDB)
private val SensorsDarkText = Color(0xFF212325)
private val SensorsDarkMuted = SensorsDarkText.copy(alpha = 0.6f)

@Composable
private fun ActivationInput(
    value: String,
    isSubmitting: Boolean,
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val clipboard = LocalClipboardManager.current
        val scope = androidx.compose.runtime.rememberCoroutineScope()
        // Remembered so the same requester stays attached to the field across recompositions.
        val bringIntoViewRequester = androidx.compose.runtime.remember { BringIntoViewRequester() }
        Text(
            text = "АКТИВАЦИЯ ДАТЧИКОВ",
            color = SensorsDarkMuted,
            style = mono(10.sp),
        )
        Text(
            text = "Введите код из комплекта",
            color = SensorsDarkMuted,
            style = darkBody(14.sp),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicTextField(
                value = value,
                onValueChange = callbacks::onActivationCodeChanged,
                modifier =
                    Modifier
                        .weight(1f)
                        .height(50.dp)
                        .bringIntoViewRequester(bringIntoViewRequester)
                        // Keeps the field visible when it gains focus (e.g. above the keyboard).
                        .onFocusChanged {
                            // Runs only on gaining focus; losing focus does nothing.
                            if (it.isFocused) {
                                // bringIntoView suspends, so it runs in the composition scope and
                                // is cancelled if the input leaves composition.
                                scope.launch {
                                    // Waits 150 ms so the layout can resize for the keyboard
                                    // before scrolling; scrolling at once may use the old bounds.
                                    delay(150)
                                    bringIntoViewRequester.bringIntoView()
                                }
                            }
                        }
                        .background(SensorsDarkSurface, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                enabled = !isSubmitting,
                singleLine = true,
                textStyle = mono(16.sp).copy(color = SensorsDarkText),
                decorationBox = { innerTextField ->
                    if (value.isEmpty()) {
                        // The placeholder uses the same mono 16sp as the input so the two line up.
                        Text(
                            text = "Код активации",
                            color = SensorsDarkMuted,
                            style = mono(16.sp),
                        )
                    }
                    innerTextField()
                },
            )
            Text(
                text = "Вставить",
                modifier =
                    Modifier
                        .height(50.dp)
                        .clip(RoundedCornerShape(25.dp))
                        .background(SensorsDarkButton)
                        // Pastes the clipboard text as the activation code.
                        .clickable(enabled = !isSubmitting) {
                            // Replaces the whole code with the clipboard text, untrimmed, rather
                            // than inserting at the cursor. An empty or non-text clipboard leaves
                            // the value unchanged.
                            clipboard.getText()?.text?.let(callbacks::onActivationCodeChanged)
                        }
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                color = SensorsDarkText,
                textAlign = TextAlign.Center,
                style = darkBody(13.5.sp, FontWeight.SemiBold),
            )
        }
    }
}
