package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

private val Background = MeasurementVisualStyle.background
private val Ink = MeasurementVisualStyle.ink
private val Secondary = MeasurementVisualStyle.secondary
private val Green = MeasurementVisualStyle.green

@Composable private fun SensorRow(label: String, connected: Boolean = false) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    // The label takes all the spare width, which keeps the status text pinned to the row's end.
    SensorIndicator(connected); Spacer(Modifier.width(12.dp)); Text(label, Modifier.weight(1f), color = Ink, style = body(17))
    Text(if (connected) "Подключён" else "Не подключён", color = Secondary, style = body(12))
}

@Composable private fun SensorIndicator(connected: Boolean) = androidx.compose.foundation.Canvas(Modifier.size(17.dp)) {
    // Inset by 0.75dp, half the 1.5dp outline stroke, so the ring stays inside the canvas. At 17dp
    // the radius is 8.5 − 0.75 = 7.75dp, and the stroke's outer edge lands exactly at 8.5dp.
    val radius = size.minDimension / 2f - 0.75.dp.toPx()
    if (connected) {
        drawCircle(Green, radius)
        // The check mark uses fixed dp coordinates that only fit the 17dp canvas. It is drawn in
        // the background colour so it reads as cut out of the green disc.
        drawLine(Background, Offset(4.dp.toPx(), 8.5.dp.toPx()), Offset(7.dp.toPx(), 11.5.dp.toPx()), 1.5.dp.toPx(), StrokeCap.Round)
        // This stroke starts at the first one's end point (7, 11.5) so the two join into one
        // check.
        drawLine(Background, Offset(7.dp.toPx(), 11.5.dp.toPx()), Offset(13.dp.toPx(), 5.5.dp.toPx()), 1.5.dp.toPx(), StrokeCap.Round)
    } else drawCircle(Secondary, radius, style = Stroke(1.5.dp.toPx()))
}

@Composable private fun PencilIcon() = androidx.compose.foundation.Canvas(Modifier.size(17.dp)) {
    drawLine(Ink, Offset(3.dp.toPx(), 14.dp.toPx()), Offset(13.dp.toPx(), 4.dp.toPx()), 1.5.dp.toPx(), StrokeCap.Round)
    drawLine(Ink, Offset(3.dp.toPx(), 11.dp.toPx()), Offset(6.dp.toPx(), 14.dp.toPx()), 1.5.dp.toPx(), StrokeCap.Round)
}
