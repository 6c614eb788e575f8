/*
 * Draws a bench-press movement card with three parts: a row of segment tabs, a horizontally
 * scrolling row of rep chips, and a comparison of the selected rep against a reference rep for the
 * chosen segment. Selection is hoisted: the card only highlights what selectedRepNumber and
 * selectedSegment say and reports taps through onRep and onSegment, so the caller must pass the
 * new values back before anything changes. Data goes from BenchAnalysisRead through
 * MovementComparison, which reads tilt and velocity per segment, into TiltBar for the overlaid
 * lines and CompareRow for side-by-side text. Missing measurements arrive as null and show as a
 * muted flat line or placeholder text, so the row still appears.
 */
package com.renrerel.aigym.feature.history.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.feature.history.BenchAnalysisRead
import com.renrerel.aigym.feature.history.BenchRepRead
import com.renrerel.aigym.feature.history.BenchSegmentTiltRead

@Composable
fun BenchTiltSchematic(
    analysis: BenchAnalysisRead,
    selectedRepNumber: Int?,
    selectedSegment: String,
    onRep: (Int) -> Unit,
    onSegment: (String) -> Unit,
) {
    // With no reps the composable emits nothing at all, not even the caption.
    if (analysis.reps.isEmpty()) return
    // If selectedRep yields null the whole card is skipped as well, so every part below can rely
    // on a non-null selected rep.
    val selected = analysis.selectedRep(selectedRepNumber) ?: return
    // The reference rep may be null, and MovementComparison then shows only the selected side.
    val reference = analysis.referenceRep()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BenchCaption("ЧТО МЕНЯЛОСЬ В ДВИЖЕНИИ")
        BenchMetricCard("Разбор движения") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each entry is destructured into a segment key and a display title, and the key
                // is what gets compared with selectedSegment and passed to onSegment.
                MovementSegments.forEach { (segment, title) ->
                    val selectedSegmentItem = segment == selectedSegment
                    // The tabs share the row width equally through weight(1f), so adding entries
                    // narrows every tab rather than scrolling.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(34.dp)
                            .background(
                                if (selectedSegmentItem) BenchAnalysisStyle.Green else BenchAnalysisStyle.Raised,
                                RoundedCornerShape(8.dp),
                            )
                            .clickable { onSegment(segment) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            title,
                            color = if (selectedSegmentItem) BenchAnalysisStyle.Background else BenchAnalysisStyle.Secondary,
                            style = TextStyle(
                                fontSize = 12.sp,
                                fontWeight = if (selectedSegmentItem) FontWeight.Bold else FontWeight.Medium,
                            ),
                        )
                    }
                }
            }
            // The scroll state is remembered across recompositions, so manual scrolling survives
            // until the selected rep changes.
            val repScroll = rememberScrollState()
            // Keyed on the selected rep number, so the effect runs on first show and again on each
            // new selection, cancelling any scroll animation still running.
            LaunchedEffect(selected.repNumber) {
                // Each rep chip takes about 42 px; keep the selected one a little away from the left edge.
                val selectedIndex = analysis.reps.indexOfFirst { it.repNumber == selected.repNumber }
                // Index 5 gives 5 * 42 - 100 = 110 and scrolls there, while index 2 gives -16 and
                // a missing rep gives -1 * 42 - 100 = -142, and both of those clamp to 0.
                repScroll.animateScrollTo((selectedIndex * 42 - 100).coerceAtLeast(0))
            }
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(repScroll),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Chips follow the order of analysis.reps, which is the same order the index above
                // is taken from.
                analysis.reps.forEach { rep ->
                    val selectedRepItem = rep.repNumber == selected.repNumber
                    Box(
                        modifier = Modifier
                            .width(34.dp)
                            .height(34.dp)
                            .background(
                                if (selectedRepItem) BenchAnalysisStyle.Green else BenchAnalysisStyle.Raised,
                                CircleShape,
                            )
                            .clickable { onRep(rep.repNumber) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            rep.repNumber.toString(),
                            color = if (selectedRepItem) BenchAnalysisStyle.Background else BenchAnalysisStyle.Secondary,
                            style = BenchMono13Semi.copy(
                                fontWeight = if (selectedRepItem) FontWeight.Bold else FontWeight.Normal,
                            ),
                        )
                    }
                }
            }
            // The segment text and tilt line below always describe the selected rep against the
            // reference for the one segment chosen in the tabs.
            MovementComparison(selected, reference, selectedSegment)
            Text(
                "Наклон на схеме увеличен в 6 раз, чтобы его было видно. Пунктир показывает повтор 1.",
                color = BenchAnalysisStyle.Caption,
                style = TextStyle(fontSize = 11.sp, lineHeight = 13.sp),
            )
        }
    }
}

@Composable
private fun MovementComparison(
    selected: BenchRepRead,
    reference: BenchRepRead?,
    segment: String,
) {
    // Any of these four values can be null, either because the rep lacks data for the segment or
    // because there is no reference rep.
    val selectedTilt = selected.tilt(segment)
    val referenceTilt = reference?.tilt(segment)
    val selectedVelocity = selected.velocity(segment)
    val referenceVelocity = reference?.velocity(segment)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(segmentTitle(segment), color = BenchAnalysisStyle.Text, style = BenchMetricTitle.copy(fontSize = 14.sp))
            Spacer(Modifier.weight(1f))
            Text("Повтор ${selected.repNumber}", color = BenchAnalysisStyle.Secondary, style = BenchMono11)
        }
        // TiltBar draws the selected rep's line over the reference rep's line for the chosen
        // segment.
        TiltBar(selectedTilt, referenceTilt)
        // Velocity is formatted through decimalText with 2 as its second argument plus a unit
        // suffix, and a null stays null so CompareColumn shows its placeholder.
        CompareRow("Скорость", selectedVelocity?.let { "${decimalText(it, 2)} м/с" }, referenceVelocity?.let { "${decimalText(it, 2)} м/с" })
        CompareRow("Наклон", selectedTilt?.let { it.tiltText() }, referenceTilt?.let { it.tiltText() })
    }
}

@Composable
private fun TiltBar(
    current: BenchSegmentTiltRead?,
    reference: BenchSegmentTiltRead?,
) {
    // Both canvases are centred in the same 112 dp box, so the lines overlap and each one turns
    // about the box centre.
    Box(modifier = Modifier.fillMaxWidth().height(112.dp), contentAlignment = Alignment.Center) {
        val currentAngle = current?.visualTiltAngle()
        val referenceAngle = reference?.visualTiltAngle()
        // The reference line is drawn first, so the solid current line always paints on top of it.
        if (referenceAngle != null) {
            // Modifier.rotate takes degrees, so visualTiltAngle is used directly as a clockwise
            // rotation of the whole 14 dp strip.
            Canvas(modifier = Modifier.fillMaxWidth().height(14.dp).rotate(referenceAngle)) {
                drawLine(
                    color = BenchAnalysisStyle.Secondary.copy(alpha = 0.35f),
                    start = Offset(0f, size.height / 2),
                    end = Offset(size.width, size.height / 2),
                    strokeWidth = 2.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                )
            }
        }
        // The current line is drawn even without data, lying flat at 0 degrees in a faded colour,
        // so the bar keeps its place in the layout.
        Canvas(modifier = Modifier.fillMaxWidth().height(14.dp).rotate(currentAngle ?: 0f)) {
            drawLine(
                color = if (currentAngle == null) BenchAnalysisStyle.Caption.copy(alpha = 0.4f) else BenchAnalysisStyle.Green,
                start = Offset(0f, size.height / 2),
                end = Offset(size.width, size.height / 2),
                strokeWidth = 3.dp.toPx(),
            )
        }
    }
}

@Composable
private fun CompareRow(label: String, selected: String?, reference: String?) {
    // Each comparison is a label above two columns of equal weight, so the selected and reference
    // values always line up under each other.
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, color = BenchAnalysisStyle.Secondary, style = TextStyle(fontSize = 12.sp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            CompareColumn("Выбранный", selected, Modifier.weight(1f))
            CompareColumn("Повтор 1", reference, Modifier.weight(1f))
        }
    }
}

/**
 * A null value is shown as placeholder text in the caption colour, which sets unmeasured data
 * apart from real numbers shown in the text colour.
 */
@Composable
private fun CompareColumn(title: String, value: String?, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = BenchAnalysisStyle.Caption, style = BenchMono10)
        Text(
            value ?: "не измерено",
            color = if (value == null) BenchAnalysisStyle.Caption else BenchAnalysisStyle.Text,
            style = TextStyle(fontSize = 12.sp, fontFamily = FontFamily.Monospace),
        )
    }
}
