/*
 * Compose screens for a training-program flow: an overview that switches between a paused and an
 * active layout, a light next-set plan screen, and loading and message screens. Every screen gets
 * its data as parameters and reports taps through callbacks. The only local state is the overflow
 * menu's expanded flag. Where a screen takes isBusy, it disables most of its actions while busy,
 * so a second tap can't fire during an operation that is still running. Secondary text tones come
 * from the base colours with lowered alpha, not from separate palette entries.
 */
package com.renrerel.aigym.feature.program.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.R
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.BackChevron
import com.renrerel.aigym.core.design.aiGymMetric30Bold
import com.renrerel.aigym.core.design.aiGymTypography

/**
 * Dark palette shared by the overview, loading and message screens; the Plan colours below belong
 * to the light next-set screen.
 */
private val ProgramBackground = Color(0xFF0A0A0B)
private val ProgramSurface = Color(0xFF16161A)
private val ProgramRaised = Color(0xFF0E0E11)
private val ProgramText = Color(0xFFF4F3F1)
private val ProgramGreen = Color(0xFF6BE39A)
private val ProgramAmber = Color(0xFFF2B23E)
private val PlanBackground = Color(0xFFF0F0F0)
private val PlanButton = Color(0xFF1F1F1F)
/**
 * Holds one bold italic face, used only for the large weight figure on the next-set screen.
 */
private val PlanMetricItalic = FontFamily(
    Font(R.font.fira_sans_condensed_bold_italic, FontWeight.Bold),
)

/**
 * onStart serves two roles: it starts a session in the active layout and resumes the program in
 * the paused layout.
 */
@Composable
fun ProgramOverviewScreen(
    overview: ProgramOverviewUi,
    isBusy: Boolean,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ProgramBackground)
            .padding(horizontal = 22.dp)
            .padding(bottom = 40.dp),
    ) {
        // The weighted spacer pushes the upper-cased goal title to the right edge of the header
        // row.
        Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Тренировка",
                color = ProgramText,
                style = aiGymTypography.headlineLarge,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = overview.goalTitle.uppercase(),
                color = ProgramText.copy(alpha = 0.45f),
                style = aiGymTypography.bodyMedium.copy(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                    letterSpacing = 0.8.sp,
                    lineHeight = 13.sp,
                ),
            )
        }
        // Only State.Paused picks the paused layout; every other state value shows the active
        // content.
        if (overview.state == ProgramOverviewUi.State.Paused) {
            // onStart is passed in as the resume callback.
            PausedProgramContent(isBusy, onStart, onClose)
        } else {
            ActiveProgramContent(overview, isBusy, onStart, onPause)
        }
    }
}

/**
 * Declared on ColumnScope so the weighted spacers can share the parent Column's free space. The
 * two equal-weight spacers centre the message block between the header and the buttons.
 */
@Composable
private fun ColumnScope.PausedProgramContent(
    isBusy: Boolean,
    onResume: () -> Unit,
    onClose: () -> Unit,
) {
    Spacer(Modifier.weight(1f))
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // A 12dp square with a 6dp corner radius draws as a round amber dot.
        Box(
            modifier = Modifier.height(12.dp).width(12.dp).background(ProgramAmber, RoundedCornerShape(6.dp)),
        )
        Text(
            "Программа на паузе",
            color = ProgramText,
            style = aiGymTypography.headlineLarge.copy(
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 31.sp,
            ),
        )
        Text(
            text = "Окно тренировки заморожено. Вы можете возобновить программу в любой момент без потери прогресса.",
            color = ProgramText.copy(alpha = 0.6f),
            style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 19.sp),
        )
    }
    Spacer(Modifier.weight(1f))
    // Resume is disabled while busy, but the close action below takes no enabled flag and stays
    // tappable.
    ProgramAction("Снять с паузы", !isBusy, "program.resume.cta", onResume)
    Spacer(Modifier.height(4.dp))
    ProgramSecondaryAction("На главный экран", onClose)
}

/**
 * Draws a status card, the session headline, three stat tiles and a segmented cycle bar, then pins
 * the actions to the bottom.
 */
@Composable
private fun ColumnScope.ActiveProgramContent(
    overview: ProgramOverviewUi,
    isBusy: Boolean,
    onStart: () -> Unit,
    onPause: () -> Unit,
) {
    // The top padding comes before background, so the 16dp gap sits outside the card. The 18dp
    // padding after background insets the content inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .background(ProgramSurface, RoundedCornerShape(18.dp))
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "ПРОГРАММА АКТИВНА",
                color = ProgramGreen,
                style = aiGymTypography.bodyMedium.copy(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                    letterSpacing = 0.9.sp,
                    lineHeight = 12.sp,
                ),
            )
            Text("Можно начинать", color = ProgramText, style = aiGymTypography.titleMedium)
        }
        Spacer(Modifier.weight(1f))
        // Ordinal and total are two texts with different sizes and alphas, shown as, for example,
        // "3" next to a dimmer "/12".
        Text(
            overview.sessionOrdinal.toString(),
            color = ProgramText,
            style = aiGymTypography.bodyMedium.copy(
                fontFamily = FontFamily.Monospace,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            ),
        )
        Text(
            "/" + overview.totalSessions,
            color = ProgramText.copy(alpha = 0.45f),
            style = aiGymTypography.bodyMedium.copy(
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
    Text(
        text = "Тренировка " + overview.sessionOrdinal + " из " + overview.totalSessions,
        modifier = Modifier.padding(top = 18.dp),
        color = ProgramText,
        style = aiGymTypography.headlineLarge,
    )
    // Built by string concatenation; blockPercentage is shown as given, with a percent sign
    // appended.
    Text(
        text = "Неделя " + overview.weekNumber + " · блок " + overview.blockPercentage + "% · " +
            overview.workSetCount + " рабочих подхода",
        modifier = Modifier.padding(top = 8.dp),
        color = ProgramText.copy(alpha = 0.6f),
        style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 19.sp),
    )
    // Three tiles with equal weight share the row width evenly, with 8dp gaps between them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ProgramStat("НЕДЕЛЯ", overview.weekNumber.toString(), Modifier.weight(1f))
        ProgramStat("ПОДХОДЫ", overview.workSetCount.toString(), Modifier.weight(1f))
        ProgramStat("ОТДЫХ", overview.restTitle, Modifier.weight(1f))
    }
    Text(
        "ПРОГРЕСС ЦИКЛА",
        modifier = Modifier.padding(top = 16.dp),
        color = ProgramText.copy(alpha = 0.45f),
        style = aiGymTypography.bodyMedium.copy(
            fontFamily = FontFamily.Monospace,
            fontSize = 10.sp,
            letterSpacing = 0.9.sp,
            lineHeight = 12.sp,
        ),
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Draws one segment per session. index is zero-based and sessionOrdinal one-based. For
        // ordinal 3 of 5, indices 0 and 1 are green (done), index 2 uses the text colour
        // (current), and 3 and 4 are dark. A total of zero or less draws no segments.
        repeat(overview.totalSessions) { index ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(34.dp)
                    .background(
                        when {
                            index < overview.sessionOrdinal - 1 -> ProgramGreen
                            index == overview.sessionOrdinal - 1 -> ProgramText
                            else -> Color(0xFF1C1C21)
                        },
                        RoundedCornerShape(5.dp),
                    ),
            )
        }
    }
    // Takes all leftover height so the two actions sit at the bottom of the screen.
    Spacer(Modifier.weight(1f))
    ProgramAction("Начать тренировку", !isBusy, "program.start.cta", onStart)
    Spacer(Modifier.height(4.dp))
    // Unlike the paused layout's close action, pausing is disabled while busy.
    ProgramSecondaryAction("Поставить программу на паузу", onPause, enabled = !isBusy)
}

/**
 * The caller passes the width modifier because weight is only available inside the RowScope of the
 * calling row.
 */
@Composable
private fun ProgramStat(title: String, value: String, modifier: Modifier) {
    Column(
        modifier = modifier
            .background(ProgramRaised, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            title,
            color = ProgramText.copy(alpha = 0.45f),
            style = aiGymTypography.bodyMedium.copy(
                fontFamily = FontFamily.Monospace,
                fontSize = 9.sp,
                letterSpacing = 0.8.sp,
                lineHeight = 11.sp,
            ),
        )
        Text(
            value,
            color = ProgramText,
            style = aiGymTypography.bodyMedium.copy(
                fontFamily = FontFamily.Monospace,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 23.sp,
            ),
        )
    }
}

/**
 * Wraps ActionButton and adds a test tag, so UI tests can find each primary button by a stable
 * string.
 */
@Composable
private fun ProgramAction(title: String, enabled: Boolean, tag: String, onClick: () -> Unit) {
    ActionButton(
        title = title,
        onClick = onClick,
        modifier = Modifier.testTag(tag),
        enabled = enabled,
    )
}

/**
 * When disabled, the clickable modifier is left out entirely and the text dims from 0.48 to 0.25
 * alpha. The semantics still report a Button role, with the title as its description.
 */
@Composable
private fun ProgramSecondaryAction(title: String, onClick: () -> Unit, enabled: Boolean = true) {
    Box(
        modifier = Modifier.fillMaxWidth().height(44.dp)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .semantics { role = Role.Button; contentDescription = title },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            color = ProgramText.copy(alpha = if (enabled) 0.48f else 0.25f),
            style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * weight arrives as an already formatted string. Recording can start only when captureReady is
 * true and the screen is not busy, whether by tapping the weight or through the menu.
 */
@Composable
fun ProgramNextSetPlanScreen(
    weight: String,
    previousSets: List<ProgramPreviousSetUi>,
    captureReady: Boolean,
    isBusy: Boolean,
    onAdjustWeight: () -> Unit,
    onStartRecording: () -> Unit,
    onFinishTraining: () -> Unit,
    onOpenMoreAction: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A Box is used so the overflow menu can be overlaid at the top-end corner, above the main
    // column.
    Box(modifier = modifier.fillMaxSize().background(PlanBackground), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .padding(bottom = 6.dp),
        ) {
            Text(
                text = "Следующий подход",
                modifier = Modifier.fillMaxWidth().padding(top = 87.dp),
                color = Color.Black,
                style = aiGymTypography.headlineLarge,
                textAlign = TextAlign.Center,
            )

            // The weight area is a fixed 126dp high and becomes tappable to start recording only
            // while capture is possible.
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(126.dp)
                    .then(if (captureReady && !isBusy) Modifier.clickable(onClick = onStartRecording) else Modifier),
                contentAlignment = Alignment.TopCenter,
            ) {
                // requiredHeight lets the 140sp figure be taller than the 126dp parent. The -18dp
                // offset moves the glyphs up without changing layout, and the unit label is offset
                // to sit just below the number.
                Text(
                    text = weight,
                    modifier = Modifier.requiredHeight(140.dp).offset(y = -18.dp),
                    color = Color.Black,
                    style = aiGymMetric30Bold.copy(
                        fontSize = 140.sp,
                        fontFamily = PlanMetricItalic,
                        lineHeight = 140.sp,
                    ),
                )
                Text(
                    text = "кг",
                    modifier = Modifier.offset(y = 125.dp),
                    color = Color.Black.copy(alpha = 0.45f),
                    style = aiGymTypography.bodyLarge.copy(
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 22.sp,
                    ),
                )
            }

            // offset shifts only where the row is drawn. Content below is still laid out from the
            // unshifted 68dp position.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 68.dp).offset(y = -22.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Both buttons call the same argument-less onAdjustWeight; only the drawn glyph
                // differs between them.
                PlanAdjustButton("+", !isBusy, onAdjustWeight, Modifier.weight(1f))
                // PlanAdjustButton checks only for "+", so this symbol, like any other, draws just
                // the horizontal bar.
                PlanAdjustButton("−", !isBusy, onAdjustWeight, Modifier.weight(1f))
            }

            if (previousSets.isNotEmpty()) {
                Column(
                    modifier = Modifier.padding(top = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Shows at most the two newest sets, highest ordinal first. For ordinals 1, 2
                    // and 3 this gives rows 3 then 2. An empty list skips the column and its 20dp
                    // top padding.
                    previousSets.sortedByDescending { it.ordinal }.take(2).forEach { PreviousSetRow(it) }
                }
            }

            // Pushes the finish button to the bottom of the column.
            Spacer(Modifier.weight(1f))
            ActionButton(
                title = "Завершить тренировку",
                onClick = onFinishTraining,
                modifier = Modifier.testTag("set_plan.finish_training"),
                enabled = !isBusy,
            )
        }
        // The menu only needs one flag, so the capture and busy conditions are combined here.
        MorePlanActions(
            captureReady = captureReady && !isBusy,
            onOpen = onOpenMoreAction,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 8.dp, end = 22.dp),
        )
    }
}

/**
 * A drawn three-dot icon opens a dropdown. The chosen item's displayed title is passed to onOpen,
 * so callers must match on those exact strings.
 */
@Composable
private fun MorePlanActions(
    captureReady: Boolean,
    onOpen: (String) -> Unit,
    modifier: Modifier,
) {
    // remember keeps the open or closed state across recompositions only; it is lost if the
    // composable leaves the composition.
    val expanded = remember { mutableStateOf(false) }
    Box(modifier = modifier.size(36.dp), contentAlignment = Alignment.Center) {
        Canvas(
            modifier = Modifier.size(36.dp).clickable { expanded.value = true }
                .semantics { role = Role.Button; contentDescription = "Ещё действия" },
        ) {
            val color = Color.Black.copy(alpha = 0.58f)
            // Draws a 20dp outlined circle with a 1.8dp stroke, plus three dots of 1.25dp radius
            // at -4, 0 and +4dp from the centre.
            val diameter = 20.dp.toPx()
            drawCircle(color, diameter / 2f, Offset(size.width / 2f, size.height / 2f), style = Stroke(1.8.dp.toPx()))
            listOf(-4.dp.toPx(), 0f, 4.dp.toPx()).forEach {
                drawCircle(color, 1.25.dp.toPx(), Offset(size.width / 2f + it, size.height / 2f))
            }
        }
        // Dismissing the menu closes it without calling onOpen. Picking an item closes it first
        // and then reports the title.
        DropdownMenu(expanded.value, { expanded.value = false }) {
            // Only "Начать запись" depends on captureReady; every other item stays enabled, even
            // while busy.
            listOf(
                "Начать запись",
                "Разминка",
                "Дополнительный подход",
                "Изменить вес подхода",
                "Датчики",
            ).forEach { title ->
                DropdownMenuItem(
                    text = { Text(title) },
                    onClick = { expanded.value = false; onOpen(title) },
                    enabled = title != "Начать запись" || captureReady,
                )
            }
        }
    }
}

/**
 * clip comes before background and clickable, so both the white fill and the touch ripple get the
 * rounded corners.
 */
@Composable
private fun PlanAdjustButton(symbol: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier) {
    Box(
        modifier = modifier.height(72.dp).clip(RoundedCornerShape(8.dp)).background(Color.White)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(30.dp)) {
            // The stroke width also serves as the inset at both line ends, so the round caps are
            // not cut off at the canvas edge.
            val stroke = 3.dp.toPx()
            drawLine(Color.Black, Offset(stroke, size.height / 2f), Offset(size.width - stroke, size.height / 2f), stroke, StrokeCap.Round)
            if (symbol == "+") {
                drawLine(Color.Black, Offset(size.width / 2f, stroke), Offset(size.width / 2f, size.height - stroke), stroke, StrokeCap.Round)
            }
        }
    }
}

/**
 * velocity and velocityLoss are optional, and each appears only when non-null. The 10dp gap is
 * added only with the loss metric, so a row with only a loss still begins with that gap.
 */
@Composable
private fun PreviousSetRow(previousSet: ProgramPreviousSetUi) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Подход " + previousSet.ordinal,
            color = Color.Black.copy(alpha = 0.48f),
            style = aiGymTypography.bodyLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.weight(1f))
        previousSet.velocity?.let { PreviousMetric(it, "м/с") }
        previousSet.velocityLoss?.let {
            Spacer(Modifier.width(10.dp))
            PreviousMetric(it, "%")
        }
    }
}

/**
 * alignByBaseline on both texts lines up the large value and the small unit on a shared text
 * baseline despite their different sizes.
 */
@Composable
private fun PreviousMetric(value: String, unit: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(value, modifier = Modifier.alignByBaseline(), color = Color.Black, style = aiGymMetric30Bold)
        Text(
            unit,
            modifier = Modifier.padding(start = 3.dp).alignByBaseline(),
            color = Color.Black.copy(alpha = 0.42f),
            style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Full-screen dark backdrop with a centred green spinner.
 */
@Composable
fun ProgramLoadingScreen(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(ProgramBackground), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = ProgramGreen)
    }
}

/**
 * Decides between a back chevron and a bottom action button from the action title's text.
 */
@Composable
fun ProgramMessageScreen(
    title: String,
    detail: String,
    actionTitle: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ProgramBackground)
            .padding(20.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // Back-style actions are shown as a chevron instead of a button
        val backAction = actionTitle.startsWith("Вернуться") || actionTitle == "К обзору"
        // Matching is on exact text: titles starting with "Вернуться" or equal to "К обзору" put
        // the chevron above the title. Any other title gets the bottom button instead.
        if (backAction) BackChevron(onAction, color = ProgramText)
        Text(title, color = ProgramText, style = aiGymTypography.headlineLarge)
        Text(
            detail,
            modifier = Modifier.padding(top = 12.dp),
            color = ProgramText.copy(alpha = 0.6f),
            style = aiGymTypography.bodyLarge,
        )
        // The button is always enabled because this screen has no busy state.
        if (!backAction) ProgramAction(actionTitle, true, "program.message.action", onAction)
    }
}
