/*
 * Shared building blocks for the measurement screens: a rounded bordered card column, a text style
 * helper, two full-width pill buttons and a label lookup for measurement sources. Both buttons
 * size their label with body(15) and take their color from Ink, so changing Ink or body restyles
 * them together.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Ink = MeasurementVisualStyle.Ink
private val Secondary = MeasurementVisualStyle.Secondary
/**
 * Matches against the MeasurementSource constants; any value not listed falls through to the
 * generic device label.
 */
private fun sourceLabel(source: String) = when (source) {
    MeasurementSource.Manual -> "Ручной ввод"
    MeasurementSource.Smart -> "Smart"
    MeasurementSource.Huawei -> "Huawei Health"
    else -> "Устройство"
}
/**
 * The caller's modifier comes first, so its sizing sits outside the border. Padding is applied
 * last, so the content is inset inside the border, and children are spaced 12dp apart.
 */
@Composable fun Card(modifier: Modifier = Modifier, padding: Dp = 24.dp, content: @Composable ColumnScope.() -> Unit) { Column(modifier.fillMaxWidth().background(Card, RoundedCornerShape(28.dp)).border(1.dp, Border, RoundedCornerShape(28.dp)).padding(padding), verticalArrangement = Arrangement.spacedBy(12.dp), content = content) }
/**
 * Line height is 1.35 times the font size, so body(15) gives 15sp text on 20.25sp lines. A null
 * weight leaves the weight unspecified.
 */
fun body(size: Int, weight: FontWeight? = null) = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontSize = size.sp,
    fontWeight = weight,
    lineHeight = (size * 1.35f).sp,
)
/**
 * When disabled, the fill fades to 20% alpha, the text turns Ink and clickable(enabled) ignores
 * taps. Clickable comes before padding, so the whole padded pill responds.
 */
@Composable fun Primary(text: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) = Box(modifier.fillMaxWidth().background(if (enabled) Ink else Ink.copy(alpha = 0.2f), RoundedCornerShape(24.dp)).border(1.dp, Ink, RoundedCornerShape(24.dp)).clickable(enabled, onClick = onClick).padding(vertical = 16.dp), contentAlignment = Alignment.Center) { Text(text, color = if (enabled) Color.White else Ink, style = body(15)) }
/**
 * Outline-only variant: the border and text both drop to 30% alpha when disabled.
 */
@Composable fun SecondaryButton(text: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) = Box(modifier.fillMaxWidth().border(1.dp, Ink.copy(alpha = if (enabled) 1f else 0.3f), RoundedCornerShape(24.dp)).clickable(enabled, onClick = onClick).padding(vertical = 16.dp), contentAlignment = Alignment.Center) { Text(text, color = if (enabled) Ink else Ink.copy(alpha = 0.3f), style = body(15)) }
