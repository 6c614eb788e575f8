/*
 * Draws a 96×64 dp pictogram for a measurement exercise: one figure for BENCH_PRESS and a second
 * figure for every other value. Coordinates are fractions of the canvas size, and drawSegment
 * scales them to pixels, so the drawing follows the canvas bounds. Stroke widths and circle radii
 * are given in dp.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.renrerel.aigym.feature.measurement.MeasurementExercise

@Composable
fun WorkoutExerciseIllustration(exercise: MeasurementExercise) {
    Canvas(Modifier.size(96.dp, 64.dp)) {
        val ink = Color(0xFF212325)
        val accent = Color(0xFF3023F2)
        // Any exercise other than BENCH_PRESS takes the else branch and gets the second drawing.
        if (exercise == MeasurementExercise.BENCH_PRESS) {
            drawSegment(ink, 0.16f, 0.76f, 0.87f, 0.76f, 4f)
            drawSegment(ink, 0.26f, 0.76f, 0.26f, 0.96f, 4f)
            drawSegment(ink, 0.79f, 0.76f, 0.79f, 0.96f, 4f)
            drawSegment(ink, 0.35f, 0.62f, 0.71f, 0.62f, 9f)
            // Segments with no width argument use drawSegment's 6 dp default.
            drawSegment(ink, 0.38f, 0.62f, 0.19f, 0.62f)
            drawSegment(ink, 0.19f, 0.62f, 0.19f, 0.92f)
            drawSegment(ink, 0.19f, 0.92f, 0.11f, 0.92f, 4f)
            drawCircle(ink, 7.dp.toPx(), Offset(size.width * 0.78f, size.height * 0.57f))
            drawSegment(ink, 0.68f, 0.57f, 0.60f, 0.43f)
            drawSegment(ink, 0.60f, 0.43f, 0.62f, 0.22f)
            drawCircle(accent, 8.dp.toPx(), Offset(size.width * 0.62f, size.height * 0.18f))
        } else {
            drawCircle(ink, 8.dp.toPx(), Offset(size.width * 0.69f, size.height * 0.14f))
            drawSegment(ink, 0.63f, 0.25f, 0.34f, 0.49f, 8f)
            drawSegment(ink, 0.34f, 0.49f, 0.43f, 0.68f, 7f)
            drawSegment(ink, 0.43f, 0.68f, 0.39f, 0.94f, 6f)
            drawSegment(ink, 0.39f, 0.94f, 0.49f, 0.94f, 4f)
            drawSegment(ink, 0.61f, 0.29f, 0.61f, 0.71f, 6f)
            drawCircle(accent, 9.dp.toPx(), Offset(size.width * 0.60f, size.height * 0.80f))
        }
    }
}

/**
 * Multiplies each fraction by the canvas width or height. For example, startX 0.16 on a 96 dp
 * canvas lands at 15.36 dp, expressed in pixels. Round caps let segments that meet end to end look
 * joined.
 */
private fun DrawScope.drawSegment(
    color: Color,
    startX: Float,
    startY: Float,
    endX: Float,
    endY: Float,
    widthDp: Float = 6f,
) {
    drawLine(
        color = color,
        start = Offset(size.width * startX, size.height * startY),
        end = Offset(size.width * endX, size.height * endY),
        strokeWidth = widthDp.dp.toPx(),
        cap = StrokeCap.Round,
    )
}
