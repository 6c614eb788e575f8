/*
 * Builds the shared Jetpack Compose pieces of the legacy calibration screens: a header with a
 * round back button, step tiles, an error panel with a retry button, a styled full-width button
 * and a metric card. Colours come from the file-level constants and LegacyRed, and all text goes
 * through legacyMono, so the look is changed in one place. The error panel reuses the button with
 * the RED style, and click lambdas from callers are only forwarded, never wrapped.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All four colours are fully opaque; the dimmer shades used below are made with copy(alpha = ...)
 * instead of extra constants.
 */
private val LegacyBackground = Color(0xFF0A0A0B)
private val LegacySurface = Color(0xFF16161A)
private val LegacyText = Color(0xFFF4F3F1)
private val LegacyGreen = Color(0xFF6BE39A)

@Composable
internal fun LegacyScreenHeader(title: String, kicker: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background and clickable, so both the fill and the touch ripple stay
        // inside the 36 dp circle.
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(LegacySurface).clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) { Text("←", color = LegacyText, style = legacyMono(20.sp, FontWeight.Normal)) }
        Spacer(Modifier.width(12.dp))
        Column {
            // The kicker sits above the title and is dimmed to 70% alpha, while the title uses
            // full LegacyText.
            Text(kicker, color = LegacyText.copy(alpha = 0.7f), style = legacyMono(9.5.sp, FontWeight.Medium, 2.sp))
            Text(title, color = LegacyText, style = legacyMono(22.sp, FontWeight.Medium, (-1).sp))
        }
    }
}

/**
 * A null value shows only the label, faded to 35% alpha, as an empty tile; once a value is given
 * it shows the value over a green label. The caller's modifier comes first, so a width set outside
 * is kept and the height is fixed at 60 dp.
 */
@Composable private fun LegacyStepBlock(label: String, modifier: Modifier = Modifier, value: String? = null) {
    Box(modifier = modifier.height(60.dp).clip(RoundedCornerShape(12.dp)).background(LegacySurface), contentAlignment = Alignment.Center) {
        if (value == null) Text(label, color = LegacyText.copy(alpha = 0.35f), style = legacyMono(14.sp, FontWeight.Bold))
        else Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text(value, color = LegacyText, style = legacyMono(13.sp, FontWeight.Bold))
            Text(label, color = LegacyGreen, style = legacyMono(8.5.sp, FontWeight.Medium), modifier = Modifier.padding(top = 6.dp))
        }
    }
}

@Composable private fun LegacyErrorBox(text: String, onRetry: () -> Unit) {
    // The first padding comes before clip and background, so the 14 dp gap above lies outside the
    // red tint; padding(10.dp) at the end is the inner inset.
    Column(modifier = Modifier.padding(top = 14.dp).fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(LegacyRed.copy(alpha = 0.1f)).padding(10.dp)) {
        Text(text, color = LegacyText, style = legacyMono(12.sp, FontWeight.Medium))
        LegacyPrimaryButton("ПОВТОРИТЬ", style = LegacyButtonStyle.RED, onClick = onRetry, modifier = Modifier.padding(top = 10.dp))
    }
}

@Composable private fun LegacyPrimaryButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    style: LegacyButtonStyle = LegacyButtonStyle.LIGHT,
    modifier: Modifier = Modifier,
) {
    // Disabled wins over style: with enabled = false, GREEN or any other style gets LegacySurface
    // and 22% alpha text.
    val background = if (!enabled) LegacySurface else when (style) {
        LegacyButtonStyle.LIGHT -> LegacyText
        LegacyButtonStyle.GREEN -> LegacyGreen
        LegacyButtonStyle.RED -> LegacyRed
        LegacyButtonStyle.GHOST -> Color.Transparent
    }
    val foreground = when {
        !enabled -> LegacyText.copy(alpha = 0.22f)
        // Only LIGHT uses dark text, because its fill is the light LegacyText colour.
        style == LegacyButtonStyle.LIGHT -> LegacyBackground
        else -> LegacyText
    }
    val clipModifier = modifier
        .fillMaxWidth()
        .height(48.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(background)
        .then(if (style == LegacyButtonStyle.GHOST) Modifier.border(1.5.dp, LegacyGreen, RoundedCornerShape(8.dp)) else Modifier)
    Box(
        modifier = clipModifier.clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = foreground, style = legacyMono(14.sp, FontWeight.Bold))
 }
}

@Composable private fun LegacyMetric(label: String, value: String, explanation: String) {
    // The top padding sits before the clip, leaving 16 dp between stacked metrics outside the
    // card; the value line at 34 sp is the largest text.
    Column(modifier = Modifier.padding(top = 16.dp).fillMaxWidth().clip(RoundedCornerShape(4.dp)).background(LegacySurface).padding(14.dp)) {
        Text(label, color = LegacyText.copy(alpha = 0.62f), style = legacyMono(10.sp, FontWeight.Medium, 1.6.sp))
        Text(value, color = LegacyText, style = legacyMono(34.sp, FontWeight.Medium))
        Text(explanation, color = LegacyText.copy(alpha = 0.7f), style = legacyMono(11.sp, FontWeight.Normal))
    }
}
