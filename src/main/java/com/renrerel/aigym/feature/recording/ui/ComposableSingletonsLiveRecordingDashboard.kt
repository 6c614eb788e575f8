/*
 * Keeps two composable lambdas as fields of a singleton object, so each is created once and
 * reused. One is the cancel-recording label in the exceeded colour; the other is a gradient bar.
 */
package com.renrerel.aigym.feature.recording.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

object ComposableSingletonsLiveRecordingDashboard {
    internal val lambda1757753284: @Composable () -> Unit = {
        Text("Отменить запись", color = LiveExceeded)
    }

    /**
     * Width is min(maxWidth, 300.dp): with 240.dp available it stays 240.dp, with 360.dp it
     * becomes 300.dp. The purple-to-exceeded gradient is drawn in a 10.dp rounded shape.
     */
    internal val lambda1839074977: @Composable BoxWithConstraintsScope.() -> Unit = {
        // Gradient bar capped at 300.dp wide
        Box(
            Modifier
                .width(if (maxWidth < 300.dp) maxWidth else 300.dp)
                .fillMaxHeight()
                .background(
                    Brush.horizontalGradient(listOf(LivePurple, LiveExceeded)),
                    RoundedCornerShape(10.dp),
                ),
        )
    }
}
