/*
 * Compose screens for the end of a program workout: a dark screen that asks whether to stop early,
 * a light summary screen shown after a session, and a helper that recolors the host activity's
 * window and system bars to match either palette. Both screens take plain values plus callbacks
 * and keep no state of their own; the only local state is the summary menu's open flag. The isBusy
 * flag runs through every interactive element, so while it is true no action callback can fire.
 * ProgramCompletionChrome's dark flag picks between the two palettes; the window colors it sets
 * match CompletionDarkBackground and CompletionLightBackground.
 */
package com.renrerel.aigym.feature.program.ui

import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.aiGymMetric30Bold
import com.renrerel.aigym.core.design.aiGymTypography

/**
 * Colors are ARGB longs with the alpha byte first; the dark background value is the same one
 * written as rgb(0x0A, 0x0A, 0x0B) in ProgramCompletionChrome, so the window and the composable
 * background blend together.
 */
private val CompletionDarkBackground = Color(0xFF0A0A0B)
private val CompletionDarkText = Color(0xFFF4F3F1)
private val CompletionAmber = Color(0xFFF2B23E)
private val CompletionLightBackground = Color(0xFFF0F0F0)
private val CompletionInk = Color(0xFF000000)
/**
 * Black with alpha 0x6B, about 42% opacity (107/255), used for metric labels and the empty-state
 * text.
 */
private val CompletionSecondary = Color(0x6B000000)
private val CompletionButton = Color(0xFF1F1F1F)

/**
 * Dark confirmation shown when a workout is being ended early; the counts are only printed, and
 * the two callbacks are handed to the caller unchanged.
 */
@Composable
internal fun ProgramFinishConfirmationScreen(
    completedSets: Int,
    totalSets: Int,
    isBusy: Boolean,
    onContinue: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Background comes before the paddings, so the dark color fills the whole screen and the
    // padding only insets the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(CompletionDarkBackground)
            .padding(horizontal = 22.dp)
            .padding(bottom = 40.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "ТРЕНИРОВКА · ЗАВЕРШЕНИЕ",
            color = CompletionDarkText.copy(alpha = 0.45f),
            style = aiGymTypography.bodyMedium.copy(
                fontSize = 11.sp,
                lineHeight = 13.sp,
                letterSpacing = 0.8.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
            ),
            modifier = Modifier.padding(top = 16.dp),
        )
        // This spacer and the one below share the free height equally, which keeps the message
        // block vertically centered between the header and the buttons.
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .background(CompletionAmber, RoundedCornerShape(6.dp)),
            )
            // Counts are interpolated as raw integers with no clamping, so completedSets 3 and
            // totalSets 5 read "Сделано 3 из 5", and 7 of 5 would print just as it is.
            Text(
                text = "Сделано $completedSets из $totalSets",
                color = CompletionDarkText,
                style = aiGymTypography.headlineLarge.copy(
                    fontSize = 28.sp,
                    lineHeight = 32.sp,
                    letterSpacing = (-0.56).sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Text(
                text = "Если завершить сейчас, оставшиеся подходы этой тренировки записать уже не получится.",
                color = CompletionDarkText.copy(alpha = 0.60f),
                style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 19.sp),
            )
        }
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Both actions receive !isBusy, so while isBusy is true neither onContinue nor
            // onFinish can be triggered.
            CompletionPrimaryAction(
                title = "Продолжить тренировку",
                enabled = !isBusy,
                tag = "session.finish.continue",
                onClick = onContinue,
            )
            CompletionSecondaryAction(
                title = "Всё равно завершить",
                enabled = !isBusy,
                tag = "session.finish.confirm",
                onClick = onFinish,
            )
        }
    }
}

/**
 * Light summary screen; a fixed header row, a scrolling body of cards, an optional status line
 * with retry, and a pinned Done button stacked top to bottom.
 */
@Composable
internal fun ProgramSessionSummaryScreen(
    summary: ProgramSessionSummaryUi,
    isBusy: Boolean,
    onDone: () -> Unit,
    onAnotherSet: () -> Unit,
    onReopen: () -> Unit,
    canReopen: Boolean = true,
    statusMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Same modifier order as the dark screen: the color spans the full screen before the padding
    // insets the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(CompletionLightBackground)
            .padding(horizontal = 20.dp)
            .padding(bottom = 6.dp),
    ) {
        Row(
            modifier = Modifier.padding(top = 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "Тренировка завершена",
                color = CompletionInk,
                style = aiGymTypography.titleLarge.copy(fontSize = 26.sp, lineHeight = 31.sp, fontWeight = FontWeight.SemiBold),
                modifier = Modifier
                    .alignByBaseline()
                    .semantics {
                        // The semantic description replaces the visible title for accessibility;
                        // only ProgramSummaryCompletion.Full gives the "full" wording, and every
                        // other value is announced as partial.
                        contentDescription = if (summary.completion == ProgramSummaryCompletion.Full) {
                            "Тренировка выполнена полностью"
                        } else {
                            "Тренировка завершена частично"
                        }
                    },
            )
            // The weighted spacer pushes the menu icon to the far end of the row.
            Spacer(Modifier.weight(1f))
            SummaryMenu(
                ui = summary,
                isBusy = isBusy,
                onAnotherSet = onAnotherSet,
                onReopen = onReopen,
                canReopen = canReopen,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        // weight(1f) gives the scroll area all height left over, so the status text and Done
        // button stay pinned at the bottom however long the set history grows.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            SummaryMetrics(summary)
            // The speed panel takes no data and always shows its empty state.
            SummarySpeedPanel()
            SummaryHistory(summary.sets)
        }
        // Nothing is drawn when statusMessage is null; the retry link appears only when both
        // statusMessage and onRetry are non-null, so an onRetry without a message shows nothing.
        if (statusMessage != null) {
            Text(
                text = statusMessage,
                color = CompletionInk.copy(alpha = 0.58f),
                style = aiGymTypography.bodyMedium.copy(fontSize = 13.sp, lineHeight = 18.sp),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
            if (onRetry != null) {
                Text(
                    text = "Повторить",
                    color = CompletionInk,
                    style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().height(32.dp).clickable(onClick = onRetry),
                )
            }
        }
        // When busy the button turns grey and gets no clickable modifier, yet keeps its Button
        // role, test tag and description, so it is still found but does nothing on tap.
        Box(
            Modifier.fillMaxWidth().padding(top = 8.dp).height(50.dp).clip(RoundedCornerShape(25.dp)).background(if (isBusy) Color(0xFFE5E5E5) else Color.Black).then(if (!isBusy) Modifier.clickable(onClick = onDone) else Modifier).testTag("session_summary.to_home").semantics { role = Role.Button; contentDescription = "Готово" },
            contentAlignment = Alignment.Center,
        ) {
            Text("Готово", color = if (isBusy) Color.Gray else Color.White, style = aiGymTypography.titleLarge.copy(fontSize = 18.sp, lineHeight = 22.sp, fontWeight = FontWeight.Bold))
        }
    }
}

/**
 * Recolors the window background and makes both system bars transparent in the palette chosen by
 * dark.
 */
@Composable
internal fun ProgramCompletionChrome(dark: Boolean) {
    // Returns without any effect when no ComponentActivity sits in the context chain, for example
    // in a preview context.
    val activity = LocalContext.current.completionActivity() ?: return
    // Keyed on activity and dark, so switching dark reruns the block and repaints the window.
    DisposableEffect(activity, dark) {
        if (dark) {
            activity.window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.rgb(0x0A, 0x0A, 0x0B)))
            // SystemBarStyle.dark is meant for dark content behind the bars, so the bar icons are
            // drawn light; the transparent scrim lets the screen color show through.
            activity.enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
                navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            )
        } else {
            activity.window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.rgb(0xF0, 0xF0, 0xF0)))
            activity.enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
                navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            )
        }
        // Dispose does nothing, so the window background and bar styles stay in place after this
        // leaves composition until other code changes them.
        onDispose { }
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it meets a ComponentActivity, returning
 * null once a context that is not a wrapper is reached.
 */
private fun Context.completionActivity(): ComponentActivity? {
    var cursor = this
    while (cursor is ContextWrapper) {
        // The check sits inside the loop because ComponentActivity is itself a ContextWrapper and
        // would otherwise be unwrapped past.
        if (cursor is ComponentActivity) return cursor
        cursor = cursor.baseContext
    }
    return null
}

/**
 * Two rows of two metrics; 1RM and time always show a dash, and only sets and tonnage come from
 * the summary.
 */
@Composable
private fun SummaryMetrics(ui: ProgramSessionSummaryUi) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp).background(Color.White, RoundedCornerShape(10.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.Top) {
            // The top row is lifted 4dp.
            SummaryMetric("—", "1RM", Modifier.weight(1f).offset(y = (-4).dp))
            SummaryMetric("—", "Время", Modifier.weight(1f).offset(y = (-4).dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.Top) {
            SummaryMetric(ui.completedSets.toString(), "Подходы", Modifier.weight(1f))
            // Tonnage is printed as the value's own string followed by "кг", with no rounding or
            // grouping.
            SummaryMetric("${ui.totalTonnageKg} кг", "Тоннаж", Modifier.weight(1f))
        }
    }
}

@Composable
private fun SummaryMetric(value: String, label: String, modifier: Modifier) {
    Column(modifier) {
        Text(value, color = CompletionInk, style = aiGymMetric30Bold)
        Text(label, color = CompletionSecondary, style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp, lineHeight = 15.sp), modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Static card with a minimum content height of 168dp, so the empty message sits centered in a
 * fixed-size area.
 */
@Composable
private fun SummarySpeedPanel() {
    Column(Modifier.fillMaxWidth().padding(top = 16.dp).background(Color.White, RoundedCornerShape(10.dp)).padding(20.dp)) {
        Text("Средняя скорость", color = CompletionInk, style = aiGymTypography.titleMedium.copy(fontSize = 18.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold))
        Box(Modifier.fillMaxWidth().padding(top = 12.dp).heightIn(min = 168.dp), contentAlignment = Alignment.Center) {
            Text("Данные о скорости недоступны", color = CompletionSecondary, style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 20.sp), textAlign = TextAlign.Center)
        }
    }
}

/**
 * One 40dp row per set with fixed column widths of 65, 91 and 60dp for ordinal, weight and reps;
 * an empty list leaves only the heading.
 */
@Composable
private fun SummaryHistory(sets: List<ProgramSummarySetUi>) {
    Column(Modifier.fillMaxWidth().padding(top = 16.dp).background(Color.White, RoundedCornerShape(10.dp)).padding(20.dp)) {
        Text("История подходов", color = CompletionInk, style = aiGymTypography.titleMedium.copy(fontSize = 18.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold), modifier = Modifier.padding(bottom = 10.dp))
        sets.forEachIndexed { index, set ->
            Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(set.ordinal.toString(), color = CompletionInk, style = SummaryRowStyle, modifier = Modifier.width(65.dp))
                Text("${set.weightKg} кг", color = CompletionInk, style = SummaryRowStyle, modifier = Modifier.width(91.dp))
                Text("x${set.reps}", color = CompletionInk, style = SummaryRowStyle, modifier = Modifier.width(60.dp))
            }
            // A divider goes between rows but not after the last one; for an empty list lastIndex
            // is -1 and the loop never runs.
            if (index != sets.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(CompletionInk.copy(alpha = 0.12f)))
        }
    }
}

/**
 * Overflow icon that opens a dropdown with session details and the "another set" and reopen
 * actions.
 */
@Composable
private fun SummaryMenu(
    ui: ProgramSessionSummaryUi,
    isBusy: Boolean,
    onAnotherSet: () -> Unit,
    onReopen: () -> Unit,
    canReopen: Boolean,
    modifier: Modifier,
) {
    // The open flag is local to this composable and is lost if the menu leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.Center) {
        Canvas(
            modifier
                .size(19.dp)
                .then(if (!isBusy) Modifier.clickable { expanded = true } else Modifier)
                .semantics {
                    role = Role.Button
                    contentDescription = "Детали тренировки"
                },
        ) {
            // Circled three-dot icon.
            val center = Offset(size.width / 2f, size.height / 2f)
            // Ring radius 8.75dp plus half the 1.5dp stroke is 9.5dp, exactly half of the 19dp
            // canvas, so the outline touches the edges without clipping.
            drawCircle(CompletionInk.copy(alpha = 0.52f), 8.75f.dp.toPx(), center, style = Stroke(1.5f.dp.toPx()))
            // Three 1.1dp dots 3.5dp apart, centered horizontally on the ring's middle.
            listOf(-3.5f.dp.toPx(), 0f, 3.5f.dp.toPx()).forEach { dx ->
                drawCircle(CompletionInk.copy(alpha = 0.52f), 1.1f.dp.toPx(), Offset(center.x + dx, center.y))
            }
        }
        // Shown only while expanded and not busy; if isBusy turns true with the menu open, it
        // hides but expanded stays true, so it reappears once isBusy clears.
        DropdownMenu(expanded && !isBusy, { expanded = false }, containerColor = Color.White) {
            // Informational item: clicking only closes the menu.
            DropdownMenuItem(
                text = {
                    Column {
                        Text("Детали тренировки", color = CompletionInk, fontWeight = FontWeight.SemiBold)
                        // Reads, for example, "Жим · тренировка 2 из 8" when exerciseTitle is
                        // "Жим", sessionOrdinal 2 and totalSessions 8.
                        Text("${ui.exerciseTitle} · тренировка ${ui.sessionOrdinal} из ${ui.totalSessions}", color = CompletionInk)
                        Text("Подходы: ${ui.completedSets} из ${ui.totalSets}", color = CompletionInk)
                        ui.sets.forEach { set -> Text("Подход ${set.ordinal}: ${set.decisionText}", color = CompletionInk) }
                    }
                },
                onClick = { expanded = false },
            )
            DropdownMenuItem(
                text = { Text("Ещё подход") },
                onClick = { expanded = false; if (!isBusy) onAnotherSet() },
                modifier = Modifier.testTag("session_summary.another_set"),
            )
            // Disabled rather than hidden when canReopen is false, so it stays visible but cannot
            // be tapped.
            DropdownMenuItem(
                text = { Text("Переоткрыть после коррекции") },
                onClick = { expanded = false; if (!isBusy) onReopen() },
                enabled = canReopen,
                modifier = Modifier.testTag("session_summary.reopen"),
            )
        }
    }
}

/**
 * Thin wrapper that attaches the test tag to the shared ActionButton.
 */
@Composable
private fun CompletionPrimaryAction(title: String, enabled: Boolean, tag: String, onClick: () -> Unit) {
    ActionButton(title, onClick, Modifier.testTag(tag), enabled = enabled)
}

/**
 * Text-only button; when disabled it drops its clickable modifier and fades its text from 0.48 to
 * 0.25 alpha, while keeping its role and description.
 */
@Composable
private fun CompletionSecondaryAction(title: String, enabled: Boolean, tag: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(44.dp).then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier).testTag(tag).semantics { role = Role.Button; contentDescription = title },
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = CompletionDarkText.copy(alpha = if (enabled) 0.48f else 0.25f), style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium))
    }
}

/**
 * Shared by the three history columns so every row has the same size and line height.
 */
private val SummaryRowStyle = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 20.sp)
