/*
 * Builds Compose pieces for a movement error-breakdown screen: a header with a back control and a
 * centred title, a segmented phase bar, and a white card container. The two colour constants paint
 * the header's background and text. None of the composables holds state. The back action and the
 * selected phase come from the caller, which has to pass the new value back into selected after
 * select fires for the highlight to move.
 */
package com.renrerel.aigym.feature.history.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography

val MovementCanvas = Color(0xFFF0F0F0)
val MovementInk = Color(0xFF222222)

/**
 * The back glyph on the left and an equal-width spacer on the right keep the weighted title
 * centred on the full row width.
 */
@Composable
fun MovementHeader(onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(MovementCanvas)
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp)
            .padding(bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // clickable comes before padding in the chain, so the whole 36 dp square responds to taps
        // while only the glyph is moved 7 dp inward.
        Text(
            text = "‹",
            modifier = Modifier.width(36.dp).height(36.dp).clickable(onClick = onBack).padding(start = 7.dp),
            color = MovementInk,
            style = aiGymTypography.titleMedium.copy(fontSize = 30.sp, fontWeight = FontWeight.SemiBold),
        )
        Text(
            "Разбор ошибки",
            modifier = Modifier.weight(1f),
            color = MovementInk,
            textAlign = TextAlign.Center,
            style = aiGymTypography.titleMedium.copy(fontSize = 18.sp),
        )
        // Balances the 36 dp back control; without it the title's centre would shift 18 dp to the
        // right.
        Spacer(Modifier.width(36.dp))
    }
}

/**
 * Each segment takes an equal share of the width with 4 dp gaps. The selected one is drawn at full
 * opacity and the rest at 0.9, so selected must equal a segment key exactly to be highlighted.
 */
@Composable
fun PhaseBar(selected: String, select: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the key of each MovementSegments pair is used. "LOWER" and "MIDDLE" get their own
        // gradients and any other key gets the last one. Each gradient ends on the colour the next
        // begins with, so the segments read as one continuous bar.
        MovementSegments.forEach { (segment, _) ->
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .alpha(if (selected == segment) 1f else 0.9f)
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = when (segment) {
                                "LOWER" -> listOf(Color(0xFF3A2BE0), Color(0xFF3F2BF4))
                                "MIDDLE" -> listOf(Color(0xFF3F2BF4), Color(0xFF8000FF))
                                else -> listOf(Color(0xFF8000FF), Color(0xFFE63700))
                            },
                        ),
                        shape = RoundedCornerShape(3.dp),
                    )
                    .clickable { select(segment) },
            )
        }
    }
}

/**
 * Full-width white container with 10 dp rounded corners and 20 dp inner padding; whatever content
 * emits is stacked in a column with 14 dp between children.
 */
@Composable
fun WhiteCard(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(10.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) { content() }
}
