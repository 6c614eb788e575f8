/*
 * Renders a fixed demo of the live recording screen for one visual state, chosen by a string key,
 * then swaps to a stopped screen once the dashboard invokes its callback. The host derives a
 * window color and system bar icon shade from the state and the stopped flag. LiveRecordingChrome
 * applies them to the hosting activity and restores a white window with light bars when it leaves
 * composition. literalUi supplies constant dashboard data per state, and back always calls onExit.
 */
package com.renrerel.aigym.feature.recording.ui

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrerel.aigym.core.design.BackChevron
import java.util.Locale

/**
 * Matching is exact and case-sensitive, so any key other than these six lowercase names, such as
 * "Program", yields null.
 */
fun parseLiveRecordingVisualState(value: String): LiveRecordingVisualState? = when (value) {
    "offline" -> LiveRecordingVisualState.OFFLINE
    "program" -> LiveRecordingVisualState.PROGRAM
    "free" -> LiveRecordingVisualState.FREE
    "empty" -> LiveRecordingVisualState.EMPTY
    "reached" -> LiveRecordingVisualState.REACHED
    "exceeded" -> LiveRecordingVisualState.EXCEEDED
    else -> null
}

@Composable
fun LiveRecordingVisualRouteHost(
    visualState: LiveRecordingVisualState,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on visualState, so switching to another state brings the dashboard back; the flag is
    // set only by the lambda handed to the dashboard below.
    var showStopped by remember(visualState) { mutableStateOf(false) }
    val chromeColor = if (showStopped) {
        Color.WHITE
    } else {
        chromeColor(visualState)
    }
    // Dark icons pair with white backgrounds: the stopped screen plus FREE, EMPTY and OFFLINE,
    // which chromeColor maps to white. PROGRAM, REACHED and EXCEEDED get light icons over their
    // colored windows.
    val darkIcons = showStopped || visualState == LiveRecordingVisualState.FREE ||
        visualState == LiveRecordingVisualState.EMPTY ||
        visualState == LiveRecordingVisualState.OFFLINE
    LiveRecordingChrome(chromeColor, darkIcons)
    // Installed in both branches, so a back press leaves from the dashboard and the stopped screen
    // alike.
    BackHandler(onBack = onExit)
    if (showStopped) {
        LiveRecordingStoppedPresentation(onExit, modifier)
    } else {
        // Locale.ROOT keeps the tag independent of device locale casing rules, e.g. REACHED gives
        // "live.recording.visual.reached".
        LiveRecordingDashboard(literalUi(visualState), { showStopped = true }, onExit, modifier.testTag("live.recording.visual.${visualState.name.lowercase(Locale.ROOT)}"))
    }
}

/**
 * The when covers every enum value and returns a framework ARGB Int for the window drawable, not a
 * Compose Color.
 */
private fun chromeColor(state: LiveRecordingVisualState): Int = when (state) {
    LiveRecordingVisualState.FREE, LiveRecordingVisualState.EMPTY, LiveRecordingVisualState.OFFLINE ->
        Color.WHITE
    LiveRecordingVisualState.PROGRAM -> Color.rgb(64, 43, 245)
    LiveRecordingVisualState.REACHED -> Color.rgb(166, 46, 89)
    LiveRecordingVisualState.EXCEEDED -> Color.rgb(230, 57, 0)
}

@Composable
private fun LiveRecordingChrome(color: Int, darkIcons: Boolean) {
    // Without a ComponentActivity in the context chain, no window or bar styling is applied.
    val activity = LocalContext.current.liveRecordingActivity() ?: return
    // When the activity, color or darkIcons changes, the previous effect is disposed first, so its
    // restore runs before the new color and style are applied.
    DisposableEffect(activity, color, darkIcons) {
        activity.window.setBackgroundDrawable(ColorDrawable(color))
        val style = if (darkIcons) {
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        } else {
            SystemBarStyle.dark(Color.TRANSPARENT)
        }
        // The same style goes to both the status bar and the navigation bar.
        activity.enableEdgeToEdge(style, style)
        onDispose {
            // Restores the default white window with light system bars.
            activity.window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            activity.enableEdgeToEdge(
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            )
        }
    }
}

/**
 * Unwraps baseContext step by step until a ComponentActivity is found, returning null at the first
 * context that is not a ContextWrapper.
 */
private fun Context.liveRecordingActivity(): ComponentActivity? {
    var current: Context = this
    while (current !is ComponentActivity) {
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return current
}

/**
 * OFFLINE and EMPTY pass an empty dot list and null in the slots where the other four states share
 * dots, ghostSpeedWidth and maxSpeed.
 */
private fun literalUi(visualState: LiveRecordingVisualState): LiveRecordingDashboardUi {
    val dots = listOf(0.74, 0.69, 0.66, 0.63, 0.60, 0.57, 0.54, 0.51)
    val ghostSpeedWidth = 0.62
    val maxSpeed = 18.0
    val hint = "Поднимайте с максимальной скоростью"
    return when (visualState) {
        LiveRecordingVisualState.OFFLINE -> LiveRecordingDashboardUi(3, null, emptyList(), null, LiveRecordingPalette.FREE, null, false, false, true, "Нет подключения к датчикам")
        LiveRecordingVisualState.PROGRAM -> LiveRecordingDashboardUi(3, ghostSpeedWidth, dots, maxSpeed, LiveRecordingPalette.IN_PROGRESS, 5..8, true, true, false, hint)
        LiveRecordingVisualState.FREE -> LiveRecordingDashboardUi(3, ghostSpeedWidth, dots, maxSpeed, LiveRecordingPalette.FREE, null, true, true, false, hint)
        LiveRecordingVisualState.EMPTY -> LiveRecordingDashboardUi(0, null, emptyList(), null, LiveRecordingPalette.FREE, null, true, true, false, hint)
        LiveRecordingVisualState.REACHED -> LiveRecordingDashboardUi(5, ghostSpeedWidth, dots, maxSpeed, LiveRecordingPalette.TARGET_REACHED, 5..8, true, true, false, hint)
        LiveRecordingVisualState.EXCEEDED -> LiveRecordingDashboardUi(8, ghostSpeedWidth, dots, maxSpeed, LiveRecordingPalette.TARGET_EXCEEDED, 5..8, true, true, false, hint)
    }
}

/**
 * Fills the screen in white, matching the window color the host selects while showStopped is true.
 */
@Composable
private fun LiveRecordingStoppedPresentation(onExit: () -> Unit, modifier: Modifier) {
    Box(
        modifier
            .fillMaxSize()
            .background(androidx.compose.ui.graphics.Color.White)
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Подход завершён", color = LiveInk, style = liveInter(26, FontWeight.SemiBold))
            Text("Демонстрационный экран: запись не запускалась.", color = LiveUnit, style = liveInter(14, FontWeight.Normal))
            BackChevron(
                onClick = onExit,
                label = "Вернуться к сводке",
                modifier = Modifier.testTag("live.recording.visual.exit"),
            )
        }
    }
}
