/*
 * Draws the live set-recording screen from a LiveRecordingDashboardUi snapshot. livePalette first
 * turns the palette enum into colors and two flags. Those flags choose the fatigue layout and
 * adjust several hand-tuned vertical offsets. The screen is one column, top to bottom: a metadata
 * row, the rep count, the velocity, fatigue, per-rep velocity bars (or a guidance text) and a stop
 * button, separated by weighted spacers. The only local state is the open flag of the overflow
 * menu, and the stop and cancel actions leave through the callbacks.
 */
package com.renrerel.aigym.feature.recording.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.R
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.HidesPrimaryTabBar
import com.renrerel.aigym.core.design.aiGymTypography

import java.util.Locale

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * These are the two families used for the numeric metrics; liveMetric picks the bold italic one or
 * the medium one.
 */
private val LiveMetric = FontFamily(Font(R.font.fira_sans_condensed_medium, FontWeight.Medium))
private val LiveMetricItalic = FontFamily(Font(R.font.fira_sans_condensed_bold_italic, FontWeight.Bold))
val LiveInk = Color(0xFF1F1F1F)
val LiveUnit = Color(0xFF868686)
private val LivePurple = Color(0xFF402BF5)
private val LiveReached = Color(0xFFA62E59)
private val LiveExceeded = Color(0xFFE63900)
private val LiveYellow = Color(0xFFFFD93D)

private val LivePrimary = Color(0xFFFDFDFD)
private val LiveFatigueLabel = Color(0xFFDBDBDB)

/**
 * Starts from the app's bodyMedium style and overrides size, weight and line height. Turning off
 * includeFontPadding drops the extra platform padding, so the text box follows the glyphs more
 * closely.
 */
fun liveInter(size: Int, weight: FontWeight, lineHeight: TextUnit = TextUnit.Unspecified): TextStyle =
    aiGymTypography.bodyMedium.copy(
        fontSize = size.sp,
        fontWeight = weight,
        lineHeight = lineHeight,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )

/**
 * Unlike liveInter, this builds a bare TextStyle. italic=true also switches the weight to Bold so
 * that it matches the single font loaded in the italic family.
 */
private fun liveMetric(size: Int, italic: Boolean = false): TextStyle =
    TextStyle(
        fontFamily = if (italic) LiveMetricItalic else LiveMetric,
        fontSize = size.sp,
        fontWeight = if (italic) FontWeight.Bold else FontWeight.Medium,
        lineHeight = TextUnit.Unspecified,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )

/**
 * Полноэкранная панель записи подхода; таб-бар на это время скрыт.
 */
@Composable
fun LiveRecordingDashboard(
    ui: LiveRecordingDashboardUi,
    onStop: () -> Unit,
    onCancel: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    HidesPrimaryTabBar()
    val palette = livePalette(ui.palette)
    // This 6 dp value is used both as the column's bottom padding and as the overlap under the
    // FREE-palette fatigue label.
    val as_ = 6.dp
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(palette.background)
            .padding(horizontal = 20.dp)
            .padding(bottom = as_ * 1),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LiveMetadata(ui, palette.secondary, onCancel)
        // The minimum heights of the five spacers add up to 28+30+36+36+20 = 150 dp. Each spacer
        // has weight 1, so the spare column height is split among them equally.
        LiveSpacer(28)
        // The 12 dp downward shift applies only when coloredBars is true and reachedOrExceeded is
        // false, which is the IN_PROGRESS palette.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = if (palette.coloredBars && !palette.reachedOrExceeded) 12.dp else 0.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When metrics are unavailable, a dash replaces the rep count; the text is lifted 8 dp
            // inside its 42 dp box.
            LiveMetricText(
                text = if (ui.metricsAvailable) ui.reps.toString() else "—",
                size = 42,
                color = palette.text,
                modifier = Modifier.fillMaxWidth(),
                alignment = Alignment.TopCenter,
                textModifier = Modifier.offset(y = (-8).dp),
            )
            // The label moves up 4 dp only for the TARGET_REACHED and TARGET_EXCEEDED palettes.
            Text(
                text = "Повторы",
                color = palette.secondary,
                style = liveInter(size = 18, weight = FontWeight.SemiBold),
                modifier = Modifier.offset(y = if (palette.reachedOrExceeded) (-4).dp else 0.dp),
            )
        }
        LiveSpacer(30)
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The velocity sits in a 140 dp box with maxLines=1, so a value such as "0.47" stays
            // on one line. It is pulled up 25 dp on colored palettes and 28 dp on FREE.
            LiveMetricText(
                text = liveVelocity(ui.velocity),
                size = 140,
                color = palette.text,
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (if (palette.coloredBars) -25 else -28).dp),
                alignment = Alignment.TopCenter,
                italic = true,
                align = TextAlign.Center,
                maxLines = 1,
            )
            // The unit label is lighter on the reached and exceeded backgrounds, and its offset
            // follows the coloredBars flag.
            Text(
                text = "м/с",
                color = if (palette.reachedOrExceeded) LiveFatigueLabel else LiveUnit,
                style = liveInter(size = 18, weight = FontWeight.SemiBold),
                modifier = Modifier.offset(y = if (palette.coloredBars) -21.dp else -28.dp),
            )
        }
        LiveSpacer(36)
        // coloredBars is false only for FREE. The colored palettes show the loss value centred
        // above its label with no bar, while FREE shows a left-aligned label, then the value, then
        // the gradient bar.
        if (palette.coloredBars) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = if (palette.reachedOrExceeded) (-25).dp else (-36).dp),
            ) {
                LiveMetricText(
                    text = liveLoss(ui.velocityLossPercent),
                    size = 42,
                    color = palette.text,
                    modifier = Modifier.fillMaxWidth(),
                    alignment = Alignment.TopCenter,
                )
                Text(
                    text = "Усталость",
                    color = LiveFatigueLabel,
                    style = liveInter(size = 18, weight = FontWeight.SemiBold),
                )
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (-20).dp),
            ) {
                // negativeBottomPadding(as_) reports 6 dp less height for this label, so the loss
                // value below starts that much higher.
                Text(
                    text = "Усталость",
                    color = LiveUnit,
                    style = liveInter(size = 26, weight = FontWeight.SemiBold),
                    modifier = Modifier.negativeBottomPadding(as_),
                )
                LiveMetricText(
                    text = liveLoss(ui.velocityLossPercent),
                    size = 42,
                    color = palette.text,
                    modifier = Modifier.fillMaxWidth(),
                    alignment = Alignment.TopStart,
                )
                // The bar is either empty or fully filled, depending only on whether a loss value
                // exists; the percentage itself does not set the fill width.
                LiveFatigueBar(
                    hasLoss = ui.velocityLossPercent != null,
                    modifier = Modifier.offset(y = 8.dp),
                )
            }
        }
        LiveSpacer(36)
        if (ui.metricsAvailable) {
            // The area is fixed at 160 dp, which is the same as the height cap applied to each bar
            // in LiveVelocityBars.
            LiveVelocityBars(
                values = ui.repVelocities,
                color = palette.bar,
                emptyColor = palette.secondary,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .offset(y = if (palette.coloredBars) (-13).dp else (-5).dp),
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .offset(y = (if (palette.coloredBars) -13 else -5).dp),
                contentAlignment = Alignment.Center,
            ) {
                // ifBlank makes empty or whitespace-only guidance fall back to the default hint.
                Text(
                    text = ui.guidanceText.ifBlank {
                        "После подхода вы увидите повторы и расчётную скорость подъёма"
                    },
                    color = palette.secondary,
                    style = liveInter(size = 15, weight = FontWeight.Medium),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
            }
        }
        LiveSpacer(20)
        ActionButton(
            title = "Завершить подход",
            onClick = onStop,
            modifier = Modifier.testTag("live.recording.stop"),
        )
    }
}

@Composable
private fun ColumnScope.LiveSpacer(minHeight: Int) {
    // heightIn sets a floor for the spacer, and weight(1f, fill = true) lets it take its share of
    // the leftover column height. On tall screens the gaps grow; otherwise they stay at their
    // minimums.
    Spacer(Modifier.heightIn(min = minHeight.dp).weight(1f, fill = true))
}

@Composable
private fun LiveMetricText(
    text: String,
    size: Int,
    color: Color,
    modifier: Modifier,
    alignment: Alignment,
    italic: Boolean = false,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    textModifier: Modifier = Modifier,
) {
    // The box is as tall as the font size in dp, for example 42 dp for 42 sp text.
    // wrapContentHeight with unbounded=true lets the text measure taller than the box,
    // top-aligned, so the glyphs can overflow without pushing the items below.
    Box(
        modifier = modifier.height(size.dp),
        contentAlignment = alignment,
    ) {
        Text(
            text = text,
            color = color,
            textAlign = align,
            maxLines = maxLines,
            modifier = Modifier
                .wrapContentHeight(Alignment.Top, unbounded = true)
                .then(textModifier),
            style = liveMetric(size, italic),
        )
    }
}

// Reports a measured height reduced by the given amount, so the next item overlaps the bottom of this one.
private fun Modifier.negativeBottomPadding(padding: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Worked example: a 30 px label with 6 dp at density 2 (12 px) reports 18 px. coerceAtLeast(0)
    // keeps the height from going negative when the padding is larger than the content.
    val height = (placeable.height - padding.roundToPx()).coerceAtLeast(0)
    layout(placeable.width, height) {
        // The content is still drawn at full height from the top, so the cut-off part overlaps
        // whatever is placed next.
        placeable.placeRelative(0, 0)
    }
}

/**
 * This is the resolved palette. coloredBars is false only for FREE, and reachedOrExceeded is true
 * only for TARGET_REACHED and TARGET_EXCEEDED.
 */
private data class LivePalette(
    val background: Color,
    val text: Color,
    val secondary: Color,
    val bar: Color,
    val coloredBars: Boolean,
    val reachedOrExceeded: Boolean,
)

/**
 * The three colored states share text, secondary and bar colors and differ in background and the
 * reached flag. FREE pairs a white background with purple bars.
 */
private fun livePalette(value: LiveRecordingPalette): LivePalette = when (value) {
    LiveRecordingPalette.FREE -> LivePalette(Color.White, LiveInk, Color.Black.copy(alpha = 0.42f), LivePurple, false, false)
    LiveRecordingPalette.IN_PROGRESS -> LivePalette(LivePurple, LivePrimary, Color.White.copy(alpha = 0.7f), LiveYellow, true, false)
    LiveRecordingPalette.TARGET_REACHED -> LivePalette(LiveReached, LivePrimary, Color.White.copy(alpha = 0.7f), LiveYellow, true, true)
    LiveRecordingPalette.TARGET_EXCEEDED -> LivePalette(LiveExceeded, LivePrimary, Color.White.copy(alpha = 0.7f), LiveYellow, true, true)
}

@Composable
private fun LiveMetadata(
    ui: LiveRecordingDashboardUi,
    color: Color,
    onCancel: (() -> Unit)?,
) {
    // The menu flag is remembered locally; it opens on an icon tap and closes on dismiss or on any
    // item click.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The target label appears only for a non-null range and shows its first and last values,
        // so a range of 8..12 reads "ЦЕЛЬ: 8–12 ПОВТ.".
        ui.targetRange?.let { range ->
            Text(
                text = "ЦЕЛЬ: ${range.first}–${range.last} ПОВТ.",
                color = color,
                style = liveInter(size = 11, weight = FontWeight.Medium),
            )
        }
        Spacer(Modifier.weight(1f))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Offline text replaces the sensor status. Otherwise each side shows a dot when
            // connected and a dash when not, for example "L ● / R —".
            Text(
                if (ui.offline) "Офлайн" else
                    "L ${if (ui.leftSensorConnected) "●" else "—"} / R ${if (ui.rightSensorConnected) "●" else "—"}",
                style = liveInter(size = 14, weight = FontWeight.Normal),
                color = color,
            )
            // The more icon appears only when the menu would have at least one item. This check
            // and the guidance item use isNotEmpty, so whitespace-only guidance counts here even
            // though the screen body treats it as blank.
            if (ui.guidanceText.isNotEmpty() || onCancel != null) {
                Box(modifier = Modifier.padding(start = 8.dp), contentAlignment = Alignment.TopStart) {
                    LiveMoreIcon(
                        color = color,
                        modifier = Modifier.clickable { menuOpen = true }
                            .semantics {
                                role = Role.Button
                                contentDescription = "Дополнительно"
                            },
                    )
                    // The menu is anchored to the Box around the icon, which offsets that Box by 8
                    // dp from the sensor status.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        if (ui.guidanceText.isNotEmpty()) {
                            // The guidance item only displays the text; clicking it just closes
                            // the menu.
                            DropdownMenuItem(
                                text = { Text(ui.guidanceText) },
                                onClick = { menuOpen = false },
                            )
                        }
                        if (onCancel != null) {
                            // The cancel item closes the menu before calling onCancel.
                            DropdownMenuItem(
                                text = { Text("Отменить") },
                                modifier = Modifier.testTag("live.recording.cancel"),
                                onClick = {
                                    menuOpen = false
                                    onCancel()
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LiveMoreIcon(color: Color, modifier: Modifier = Modifier) {
    // Draws a 16 dp outlined circle with a 1.5 dp stroke, containing three filled dots on its
    // horizontal midline.
    Canvas(modifier.width(16.dp).height(16.dp)) {
        drawCircle(color, radius = size.minDimension / 2f, style = Stroke(1.5.dp.toPx()))
        val dotY = size.height / 2f
        // The dots sit at 1.5, 2.5 and 3.5 times width/5. For 16 dp that is 4.8, 8 and 11.2 dp, so
        // the middle dot is exactly centred.
        val spacing = size.width / 5f
        repeat(3) { index ->
            drawCircle(color, radius = 1.15.dp.toPx(), center = Offset((index + 1.5f) * spacing, dotY))
        }
    }
}

@Composable
private fun LiveFatigueBar(hasLoss: Boolean, modifier: Modifier = Modifier) {
    // The track is a 20 dp pill with a faint black tint.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(20.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black.copy(alpha = 0.08f)),
        contentAlignment = Alignment.TopStart,
    ) {
        if (hasLoss) {
            // The fill is inset 0.7 dp on every side, so its height is 20 − 1.4 = 18.6 dp. Its 9.3
            // dp corner radius is half of that, giving a pill inside the track; the
            // BoxWithConstraints constraints are not read.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                Spacer(
                    Modifier.padding(0.7.dp)
                        .fillMaxWidth()
                        .height(18.6.dp)
                        .clip(RoundedCornerShape(9.3.dp))
                        .background(Brush.horizontalGradient(listOf(LivePurple, LiveExceeded))),
                )
            }
        }
    }
}

@Composable
private fun LiveVelocityBars(
    values: List<Double>,
    color: Color,
    emptyColor: Color,
    modifier: Modifier = Modifier,
) {
    // An empty list shows a message in the same space and returns early, so the width math below
    // never divides by a size of zero.
    if (values.isEmpty()) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Text(
                text = "Нет данных о скорости повторов",
                color = emptyColor,
                style = liveInter(size = 14, weight = FontWeight.Normal),
            )
        }
        return
    }

    BoxWithConstraints(modifier = modifier) {
        val availableWidth = maxWidth.value
        // The gap is zero for a single bar; otherwise it is width/(n·5), clamped to 2–10 dp. At
        // 350 dp, 7 bars give 10 dp and 20 bars give 3.5 dp.
        val gap = if (values.size <= 1) 0f else min(10f, max(2f, availableWidth / (values.size * 5f)))
        // Each bar gets an equal share of the width left after the gaps, clamped to 1–40 dp. Seven
        // bars at 350 dp give (350−60)/7 ≈ 41.4, which is capped to 40, while 20 bars give about
        // 14.2 dp.
        val barWidth = min(40f, max(1f, (availableWidth - gap * (values.size - 1)) / values.size))

        Row(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(gap.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            values.forEach { value ->
                val velocityCm = value * 220.0
                // Each velocity is scaled by 220 and clamped to 20–160 dp. So 0.5 gives 110 dp,
                // 0.05 gives 11 and is raised to 20, and 1.0 gives 220 and is capped at 160.
                val height = max(20.0, min(160.0, velocityCm)).toFloat()
                Box(
                    modifier = Modifier
                        .width(barWidth.dp)
                        .height(height.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(color),
                )
            }
        }
    }
}

/**
 * Locale.US keeps a period as the decimal separator whatever the device locale; 0.456 becomes
 * "0.46", and null gives a dash.
 */
private fun liveVelocity(value: Double?): String = value?.let { String.format(Locale.US, "%.2f", it) } ?: "—"

/**
 * The loss is rounded to a whole percent, so 12.4 shows as "12%"; null gives a dash.
 */
private fun liveLoss(value: Double?): String = value?.let { "${it.roundToInt()}%" } ?: "—"
