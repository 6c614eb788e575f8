package com.renrerel.aigym.feature.program.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val OutcomeText = Color(0xFFF4F3F1)
private val OutcomeSurface = Color(0xFF16161A)
private val OutcomeGreen = Color(0xFF6BE39A)
private val OutcomeMuted = Color(0xFF9D9D9D)

// Selectable row with a radio-style indicator, a title and a subtitle.
@Composable
private fun ManualOption(
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean = true,
    action: () -> Unit,
) {
    // Modifier order matters here: clipping before background and clickable keeps the fill and the
    // press ripple inside the rounded corners, and padding after clickable makes the padded area
    // tappable too.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(OutcomeSurface).clickable(enabled = enabled, onClick = action).padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring stays drawn in both states; only its colour changes, so the row keeps the same
        // layout whether or not it is selected.
        Box(Modifier.size(18.dp).border(2.dp, if (selected) OutcomeGreen else OutcomeMuted, CircleShape), contentAlignment = Alignment.Center) {
            if (selected) Box(Modifier.size(8.dp).clip(CircleShape).background(OutcomeGreen))
        }
        // Weight takes the width left after the indicator, so long titles wrap instead of pushing
        // past the row.
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Text(title, color = OutcomeText, style = outcomeInter(16, FontWeight.SemiBold, 20))
            // The subtitle reuses the title colour at 48% alpha rather than a separate muted
            // colour.
            Text(subtitle, color = OutcomeText.copy(alpha = .48f), style = outcomeInter(13, FontWeight.Normal, 17), modifier = Modifier.padding(top = 4.dp))
        }
    }
}
