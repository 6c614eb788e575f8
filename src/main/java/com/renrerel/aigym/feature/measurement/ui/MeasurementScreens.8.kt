package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.aiGymTypography

private val Background = MeasurementVisualStyle.background
private val Surface = MeasurementVisualStyle.surface
private val Ink = MeasurementVisualStyle.ink
private val Green = MeasurementVisualStyle.green

@Composable
fun Screen(
    gap: Dp = 18.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // background comes before verticalScroll so it fills the whole viewport, and padding comes
    // after it so the padding scrolls with the content. Children get unbounded height, so weight
    // or fillMaxHeight inside content won't work.
    Column(
        modifier = Modifier.fillMaxSize().background(Background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(gap)
    ) {
        content()
    }
}

@Composable
fun Card(modifier: Modifier = Modifier, gap: Dp = 10.dp, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so it acts outside the card. Padding after the rounded
    // background keeps the 18 dp inset inside the surface.
    Column(
        modifier = modifier.fillMaxWidth().background(Surface, RoundedCornerShape(18.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(gap)
    ) {
        content()
    }
}

@Composable
fun Title(value: String) {
    // copy keeps the rest of headlineLarge and replaces only the size, weight and line height.
    Text(value, color = Ink, style = aiGymTypography.headlineLarge.copy(fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 40.sp))
}

@Composable
fun GreenLink(value: String, onClick: () -> Unit) {
    Text(value, color = Green, style = body(17), modifier = Modifier.clickable(onClick = onClick))
}

@Composable
fun Primary(value: String, enabled: Boolean, click: () -> Unit, modifier: Modifier = Modifier) = ActionButton(value, click, modifier, enabled = enabled)

@Composable
fun SecondaryButton(value: String, enabled: Boolean, click: () -> Unit, modifier: Modifier = Modifier) = ActionButton(value, click, modifier, enabled = enabled, secondary = true)
