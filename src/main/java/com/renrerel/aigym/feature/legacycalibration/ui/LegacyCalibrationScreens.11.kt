package com.renrerel.aigym.feature.legacycalibration.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.aiGymTypography

private val LegacyText = Color(0xFFF4F3F1)

@Composable
private fun LegacyPrimaryButton(title: String, tag: String, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false) {
    // Arguments are positional, so enabled and loading must stay in ActionButton's parameter
    // order.
    ActionButton(title, onClick, Modifier.testTag(tag), enabled, loading)
}

@Composable
private fun LegacySecondaryButton(title: String, tag: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(44.dp).clickable(onClick = onClick).testTag(tag).semantics {
            role = Role.Button
            contentDescription = title
        },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = title,
            color = LegacyText.copy(alpha = 0.48f),
            style = aiGymTypography.bodyMedium.copy(fontWeight = FontWeight.Medium, fontSize = 15.sp)
        )
    }
}

private fun legacyRepText(minimum: Int, maximum: Int): String {
    // Only when both bounds equal 1 is the singular form used. Equal bounds give one number, e.g.
    // (5, 5) → "5 повторения", and unequal bounds give a range, e.g. (8, 12) → "8–12 повторения".
    return if (minimum == maximum && maximum == 1) "1 повтор" else if (minimum == maximum) "$maximum повторения" else "$minimum–$maximum повторения"
}

private fun legacyMono(size: TextUnit, weight: FontWeight, letterSpacing: TextUnit = 0.sp) =
    aiGymTypography.bodyMedium.copy(
        fontFamily = FontFamily.Monospace,
        fontSize = size,
        lineHeight = (size.value * 1.2f).sp,
        fontWeight = weight,
        letterSpacing = letterSpacing,
    )
