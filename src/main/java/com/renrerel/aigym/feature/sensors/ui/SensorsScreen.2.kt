/*
 * Renders the sensors screen by picking one body for the current SensorsScreenModel state and
 * stacking optional overlays on top of it inside a single full-size Box. The body is chosen by the
 * model's type: Loading, ConnectionBlocked or Ready. Each body gets the same callbacks object, so
 * user actions flow back through SensorsScreenCallbacks and not through return values. A
 * permission notice and, only in tooling previews, a row of buttons that fire the preview
 * callbacks are drawn afterwards, so they sit above the body.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.AiGymColor
import com.renrerel.aigym.core.design.aiGymTypography

@Composable
fun SensorsScreen(
    model: SensorsScreenModel,
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier = Modifier,
) {
    // Both gradient stops are the same white, so the vertical gradient paints a uniform fill;
    // changing either value gives a visible gradient.
    val backgroundTop = AiGymColor.White
    val backgroundBottom = AiGymColor.White

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(backgroundTop, backgroundBottom),
                ),
            ),
    ) {
        // Each branch uses matchParentSize, so the body takes the Box's size without driving it,
        // and later children draw over it.
        when (model) {
            is SensorsScreenModel.Loading -> SensorsLoading(modifier = Modifier.matchParentSize())
            is SensorsScreenModel.ConnectionBlocked -> SensorsConnectionBlocked(
                model = model,
                callbacks = callbacks,
                modifier = Modifier.matchParentSize(),
            )

            is SensorsScreenModel.Ready -> SensorsReady(
                ready = model,
                callbacks = callbacks,
                modifier = Modifier.matchParentSize(),
            )
        }

        // The notice appears only while loading and only when at least one permission was denied;
        // an empty list shows nothing.
        if (
            model is SensorsScreenModel.Loading &&
            model.deniedPermissions.isNotEmpty()
        ) {
            PermissionMessage(
                deniedPermissions = model.deniedPermissions,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // LocalInspectionMode is true only when rendered by the IDE preview or inspection tooling,
        // so these controls never appear on a running device.
        if (LocalInspectionMode.current) {
            DebugPreviewControls(
                callbacks = callbacks,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
            )
        }
    }
}

@Composable
private fun DebugPreviewControls(
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Equal weight(1f) gives each of the three buttons a third of the row width, minus the
        // 4.dp gaps.
        PreviewActionButton(
            text = "Подключение",
            onClick = callbacks::onPreviewConnecting,
            modifier = Modifier.weight(1f),
        )
        PreviewActionButton(
            text = "Разная сторона",
            onClick = callbacks::onPreviewSideConflict,
            modifier = Modifier.weight(1f),
        )
        PreviewActionButton(
            text = "Частично",
            onClick = callbacks::onPreviewPartialSensorsAvailable,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun PreviewActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A styled Text acts as the button; maxLines 2 with an ellipsis keeps labels inside narrow
    // weighted cells.
    Text(
        text = text,
        color = AiGymColor.Blue,
        textAlign = TextAlign.Center,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        style = aiGymTypography.bodySmall.copy(
            fontSize = 11.sp,
            lineHeight = 13.sp,
        ),
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFE8EEF7))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 8.dp),
    )
}
