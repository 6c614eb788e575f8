/*
 * Builds the small Compose pieces of the settings feature's dark look: cards, captions, navigation
 * rows, toggle pills, weight plate badges and a destructive button. None of them hold state;
 * on/off flags arrive as parameters and taps go back through onClick lambdas, so the caller owns
 * all state. Most colors come from SettingsDark, and text styles start from
 * aiGymTypography.bodyMedium with per-component size and weight overrides. SettingsIdentity reuses
 * SettingsCaption for its heading, and PlateDot labels itself through a private Double extension.
 */
package com.renrerel.aigym.feature.settings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography

@Composable
fun SettingsCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first, then width, background and padding. Because background is
    // applied before padding, the rounded surface also covers the 18dp inset around content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(SettingsDark.surface, RoundedCornerShape(16.dp))
            .padding(18.dp),
    ) {
        content()
    }
}

@Composable
fun SettingsCaption(text: String) {
    // Kotlin's uppercase() uses the root locale, so captions read the same on every device
    // language.
    Text(
        text = text.uppercase(),
        color = SettingsDark.caption,
        style = aiGymTypography.bodyMedium.copy(
            fontFamily = FontFamily.Monospace,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.9.sp,
        ),
    )
}

@Composable
fun SettingsIdentity(
    title: String,
    detail: String,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(SettingsDark.surface, RoundedCornerShape(18.dp))
            .padding(18.dp),
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The title goes through SettingsCaption, so it shows uppercased in small monospace
            // above the larger detail line.
            SettingsCaption(title)
            Text(
                text = detail,
                color = SettingsDark.text,
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}

@Composable
fun NavigationRow(
    title: String,
    detail: String? = null,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the text column take all free width, which pushes the arrow to the row's
        // right edge.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = title,
                color = SettingsDark.text,
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            // When detail is null, only the title is drawn and no empty second line is left
            // behind.
            detail?.let {
                Text(
                    text = it,
                    color = SettingsDark.secondary,
                    style = aiGymTypography.bodyMedium.copy(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                    ),
                )
            }
        }
        Text(
            text = "→",
            color = SettingsDark.disabled,
            fontSize = 16.sp,
        )
    }
}

@Composable
fun SignalPill(
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Modifier order matters: background before clickable and padding makes the pill and its touch
    // area include the 14 by 8dp padding. Enabled pills invert colors, with SettingsDark.text as
    // the fill and SettingsDark.background as the text.
    Text(
        text = title,
        color = if (enabled) SettingsDark.background else SettingsDark.secondary,
        modifier = Modifier
            .background(
                color = if (enabled) SettingsDark.text else Color.White.copy(alpha = 0.07f),
                shape = CircleShape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        style = aiGymTypography.bodyMedium.copy(
            fontSize = 13.5.sp,
            fontWeight = if (enabled) FontWeight.SemiBold else FontWeight.Medium,
        ),
    )
}

@Composable
fun PlateDot(value: Double) {
    // Only exact matches pick a color. 25 and 5 share one color, 20 and 2.5 share another, and 10
    // has its own. 15 and every unlisted value, such as 1.25, get the same fallback color.
    val background = when {
        value == 25.0 || value == 5.0 -> Color(0xFFD62E29)
        value == 20.0 || value == 2.5 -> Color(0xFF1F61C7)
        value == 15.0 -> Color(0xFFE6B01F)
        value == 10.0 -> Color(0xFF248F4D)
        else -> Color(0xFFE6B01F)
    }
    Box(
        modifier = Modifier
            .size(24.dp)
            .background(background, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = value.toPlateText(),
            color = Color.White.copy(alpha = 0.85f),
            fontFamily = FontFamily.Monospace,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Whole weights are shown without decimals, fractional ones with a decimal comma.
private fun Double.toPlateText(): String =
    if (this % 1.0 == 0.0) {
        // For example, 20.0 becomes "20".
        toInt().toString()
    } else {
        // For example, 2.5 becomes "2,5" and 1.25 becomes "1,25".
        toString().replace('.', ',')
    }

@Composable
fun DestructiveAction(
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // When disabled, the border fades from 0.5 to 0.2 alpha and no clickable modifier is attached,
    // so taps are ignored. The label keeps its full critical color in both states.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .border(
                width = 1.5.dp,
                color = SettingsDark.critical.copy(alpha = if (enabled) 0.5f else 0.2f),
                shape = RoundedCornerShape(25.dp),
            )
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = SettingsDark.critical,
            style = aiGymTypography.bodyMedium.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}
