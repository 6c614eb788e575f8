/*
 * Provides three stateless composables: a monospace caption, a primary action that passes its
 * arguments straight to ActionButton, and a dimmer secondary action built from a clickable Box.
 * The caption and secondary action take colours from RepMaxDark and text styles from copies of
 * aiGymTypography.bodyMedium, so changing those objects restyles both. Callers supply all text and
 * click callbacks.
 */
package com.renrerel.aigym.feature.progress.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.aiGymTypography

@Composable
fun RepMaxCaption(
    text: String,
    modifier: Modifier = Modifier
) {
    // Copies bodyMedium and overrides only size, family, weight and letter spacing, so its other
    // properties carry over.
    Text(
        text = text,
        modifier = modifier,
        color = RepMaxDark.caption,
        style = aiGymTypography.bodyMedium.copy(
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.8.sp
        )
    )
}

@Composable
fun RepMaxPrimaryAction(
    title: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    ActionButton(
        title = title,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled
    )
}

@Composable
fun RepMaxSecondaryAction(
    title: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Full width with a fixed 44 dp height; when enabled is false, clicks are ignored, but the
    // text colour stays the same.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics {
                role = Role.Button
                // Gives the title to accessibility services along with the Button role.
                contentDescription = title
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = title,
            color = RepMaxDark.text.copy(alpha = 0.48f),
            style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium)
        )
    }
}
