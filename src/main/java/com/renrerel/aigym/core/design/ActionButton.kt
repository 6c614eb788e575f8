/*
 * Draws a full-width, 50dp-tall rounded button. Its look and behavior come from three flags:
 * enabled and loading combine into one active state, and outline switches between a filled and a
 * bordered style. That one active state decides the background, the content color, the border and
 * whether taps reach onClick. While loading, a small progress indicator replaces the title text,
 * but the title is still used as the accessibility description.
 */
package com.renrerel.aigym.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ActionButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    outline: Boolean = false,
) {
    val shape = RoundedCornerShape(25.dp)
    val accent = Color(0xFF212325)
    // Loading counts as inactive, so while the spinner shows, taps do not reach onClick and the
    // inactive colors apply.
    val isActionEnabled = enabled && !loading
    // The inactive case is checked first, so an outline button that is disabled or loading gets
    // the same opaque inactive fill as a filled button instead of a transparent one.
    val background = when {
        !isActionEnabled -> Color(0xFFF0F0F0)
        outline -> Color.Transparent
        else -> accent
    }
    // This follows the same order as the background: inactive wins, then outline uses the accent
    // on a transparent fill, else the content is white on the accent.
    val contentColor = when {
        !isActionEnabled -> Color.Gray
        outline -> accent
        else -> Color.White
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(shape)
            .background(background)
            .then(
                if (isActionEnabled && outline) {
                    // The border appears only on an active outline button; inactive outline
                    // buttons look exactly like inactive filled ones.
                    Modifier.border(2.dp, accent, shape)
                } else {
                    Modifier
                },
            )
            .clickable(
                enabled = isActionEnabled,
                onClick = onClick,
            )
            .semantics {
                // The role is set here because a plain Box carries no button role of its own, and
                // the title becomes the spoken label even when the spinner hides the text.
                role = Role.Button
                contentDescription = title
            },
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = contentColor,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = title,
                color = contentColor,
                style = aiGymTypography.titleLarge.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
    }
}
