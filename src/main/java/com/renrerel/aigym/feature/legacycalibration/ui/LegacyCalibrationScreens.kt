/*
 * Renders the Compose screens of a weight-calibration flow: a start screen for entering a one-rep
 * maximum, an intro with step progress, a per-step loadout screen, a rejection screen and a
 * completion summary. Only the start screen keeps state of its own, the chosen weight, which it
 * hands up through onStart. Every other screen draws what its parameters or UI models hold and
 * reports taps through callbacks. Shared private helpers give all screens the same text styles and
 * buttons. The step screen draws its barbell through LegacyLoadoutCard, then LegacyBarbellGraphic,
 * LegacyVectorBarbell and LegacyPlate.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.program.ui.ProgramWeightStepper
import com.renrerel.aigym.feature.program.ui.kgText
import java.math.BigDecimal

/**
 * Palette used only in this file: every screen paints LegacyBackground, and most text is
 * LegacyText at different alpha values rather than separate grey colours.
 */
private val LegacyBackground = Color(0xFF0A0A0B)
private val LegacySurface = Color(0xFF16161A)
private val LegacyRaised = Color(0xFF111114)
private val LegacyText = Color(0xFFF4F3F1)
private val LegacyGreen = Color(0xFF6BE39A)
private val LegacyAmber = Color(0xFFF2B23E)
private val LegacyCritical = Color(0xFFF2603E)
private val LegacyDarkButton = Color(0xFF1C1C21)
private val LegacyBarbellBackground = Color(0xFF0E0E11)

/**
 * Start screen: the user picks a weight with a stepper or taps the 20 kg shortcut, and Continue
 * submits whichever value is current at tap time.
 */
@Composable
fun LegacyCalibrationStartScreen(
    initialKg: BigDecimal,
    plateStepKg: BigDecimal,
    onStart: (BigDecimal) -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on initialKg, so the caller passing a new initial weight discards the user's edits and
    // starts over from that value. Plain remember does not survive activity recreation.
    var valueKg by remember(initialKg) { mutableStateOf(initialKg) }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LegacyBackground)
            .padding(horizontal = 22.dp)
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LegacyEyebrow(
            "КАЛИБРОВКА",
            Modifier.padding(top = 16.dp),
        )
        LegacyTitle(
            "Ваш максимум\nна 1 повтор",
            Modifier.padding(top = 16.dp),
        )
        LegacyDetail(
            "Укажите максимальный вес, который можете один раз поднять с правильной техникой. Поднимать максимум во время калибровки не потребуется.",
            Modifier.padding(top = 12.dp),
        )
        // Arguments are positional: the current value, the constants 1 and 1000, the plate step
        // and a flag. Each value the stepper reports replaces valueKg, which recomposes the
        // stepper with it.
        ProgramWeightStepper(
            valueKg,
            BigDecimal.ONE,
            BigDecimal("1000"),
            plateStepKg,
            true,
            { value -> valueKg = value },
            Modifier.padding(top = 22.dp),
        )
        // Falls back to the empty 20 kg bar when the user does not know their maximum.
        Text(
            text = "Не знаю — начать с пустого грифа 20 кг",
            modifier = Modifier
                .padding(top = 16.dp)
                .clickable { valueKg = BigDecimal("20") }
                .testTag("legacy_calibration.start.unknown_1rm")
                .semantics {
                    // Role and description let accessibility services and semantic test queries
                    // treat this plain Text as a button.
                    role = Role.Button
                    contentDescription = "Не знаю — начать с пустого грифа 20 кг"
                },
            color = LegacyGreen,
            style = aiGymTypography.bodyMedium.copy(
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
        // The weighted spacer takes all leftover height, which pins the button column to the
        // bottom. This works only because the outer Column fills the screen.
        Spacer(Modifier.weight(1f))
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The lambda reads valueKg when tapped, not when composed, so onStart always gets the
            // latest stepper value or the 20 kg fallback.
            LegacyPrimaryButton(
                "Продолжить",
                "legacy_calibration.start.continue",
                { onStart(valueKg) },
            )
            LegacySecondaryButton(
                "Позже",
                "legacy_calibration.start.later",
                onLater,
            )
        }
    }
}

// Intro screen: a scrolling body (eyebrow, title, detail, step progress, warning, technique notes)
// above a fixed block of action buttons.
@Composable
fun LegacyCalibrationIntroScreen(
    ui: LegacyCalibrationIntroUi,
    onContinue: () -> Unit,
    onRepeatLast: (() -> Unit)?,
    onSecondary: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Two stacked columns: the first takes all remaining height and scrolls, the second keeps the
    // buttons fixed below it, so long text never pushes them off screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LegacyBackground),
    ) {
        // weight(1f) gives the scroll area a bounded height, so verticalScroll scrolls inside it
        // instead of growing the outer column.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
        ) {
            LegacyEyebrow(ui.eyebrow, Modifier.padding(top = 16.dp))
            LegacyTitle(ui.title, Modifier.padding(top = 16.dp))
            LegacyDetail(ui.detail, Modifier.padding(top = 12.dp))

            // Section label spacing depends on the restart-warning flag: 22 dp above it when the
            // flag is true, 16 dp otherwise.
            Text(
                "СТУПЕНИ",
                color = LegacyText.copy(alpha = 0.45f),
                style = legacyMono(10.sp, FontWeight.Medium, 0.9.sp),
                modifier = Modifier.padding(top = if (ui.showsRestartWarning) 22.dp else 16.dp),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Every step gets weight 1f, so the row is split evenly. Four steps each get a
                // quarter of the width minus the 6 dp gaps, and an empty list leaves the row
                // blank.
                ui.steps.forEach { step ->
                    LegacyProgressBlock(step, Modifier.weight(1f))
                }
            }

            // The warning and the technique list are independent flags, so zero, one or both can
            // appear.
            if (ui.showsRestartWarning) {
                LegacyWarning(
                    "Если начать заново, принятые ступени будут удалены.",
                    Modifier.padding(top = 18.dp),
                )
            }
            if (ui.showsTechniqueGuidance) {
                Column(
                    Modifier.padding(top = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    LegacyBullet("Одинаковая техника на всех ступенях")
                    LegacyBullet("Отказных повторений не делаем")
                    LegacyBullet("Отдых между ступенями 2–4 минуты")
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .padding(top = 8.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            LegacyPrimaryButton(ui.primaryTitle, "legacy_calibration.intro.continue", onContinue)
            // The repeat button appears only when the model has an ordinal and the caller gave a
            // callback. If either is null, the button is left out.
            if (ui.repeatLastOrdinal != null && onRepeatLast != null) {
                LegacySecondaryButton(
                    "Повторить последний подход",
                    "legacy_calibration.intro.repeat_last",
                    onRepeatLast,
                )
            }
            // Title and callback of the last button both come from the caller, so one slot serves
            // whatever secondary action the intro needs.
            LegacySecondaryButton(ui.secondaryTitle, "legacy_calibration.intro.secondary", onSecondary)
        }
    }
}

/**
 * Step screen: shows the target load, rep range and plate layout for one step. Recording can start
 * only once the sensors report ready.
 */
@Composable
fun LegacyCalibrationStepScreen(
    ordinal: Int,
    total: Int,
    loadPercentage: String,
    weightKg: BigDecimal,
    targetRepsMin: Int,
    targetRepsMax: Int,
    barbell: LegacyCalibrationBarbellUi,
    captureReady: Boolean,
    onStartRecording: () -> Unit,
    onOpenSensors: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LegacyBackground)
            .padding(horizontal = 22.dp)
            .padding(bottom = 40.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LegacyEyebrow("КАЛИБРОВКА")
            Spacer(Modifier.weight(1f))
            // loadPercentage is shown exactly as given. It is a preformatted string, and no number
            // formatting happens here.
            LegacyEyebrow("СТУПЕНЬ $ordinal ИЗ $total · $loadPercentage")
        }

        LegacyTitle(
            "Ступень $ordinal из $total",
            Modifier.padding(top = 16.dp),
        )

        // The rep phrase comes from legacyRepText. With targetRepsMin 3 and targetRepsMax 5 the
        // sentence reads "3–5 повторения".
        LegacyDetail(
            "Выполните ${legacyRepText(targetRepsMin, targetRepsMax)} с одинаковой техникой и максимальным намерением ускорить штангу.",
            Modifier.padding(top = 10.dp),
        )

        LegacyLoadoutCard(
            weightKg,
            barbell,
            Modifier.padding(top = 20.dp),
        )

        // The sensor row shows only while capture is not ready and routes the user to
        // onOpenSensors. It disappears when captureReady becomes true.
        if (!captureReady) {
            // The modifier order matters: clip and background come before clickable, so the ripple
            // stays inside the rounded shape, and the inner padding follows so the whole padded
            // card is tappable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(LegacyRaised)
                    .clickable(onClick = onOpenSensors)
                    .padding(14.dp)
                    .testTag("legacy_calibration.step.open_sensors")
                    .semantics {
                        role = Role.Button
                        contentDescription = "Датчики не готовы — открыть настройку"
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The dot uses a 5 dp corner on a 9 dp box, which rounds it into a circle.
                Box(Modifier.size(9.dp).background(LegacyAmber, RoundedCornerShape(5.dp)))
                Text(
                    text = "Датчики не готовы — открыть настройку",
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .weight(1f),
                    color = LegacyText.copy(alpha = 0.75f),
                    style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                )
                Text("→", color = LegacyText.copy(alpha = 0.3f), style = aiGymTypography.bodyLarge)
            }
        }

        // The weighted spacer pushes the record button to the bottom of the screen whatever the
        // card height.
        Spacer(Modifier.weight(1f))
        // captureReady is passed as the enabled flag, so the button stays visible but cannot be
        // tapped until the sensors are ready.
        LegacyPrimaryButton(
            "Начать запись",
            "legacy_calibration.step.start_recording",
            onStartRecording,
            captureReady,
        )
    }
}

/**
 * Rejection screen for one step: shows the reason text and offers only a retry of the same
 * ordinal.
 */
@Composable
fun LegacyCalibrationRejectedScreen(
    ordinal: Int,
    rejectionReason: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LegacyBackground)
            .padding(horizontal = 22.dp)
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LegacyEyebrow("КАЛИБРОВКА · СТУПЕНЬ $ordinal", Modifier.padding(top = 16.dp))
        // Two equal weighted spacers, before and after the message block, centre it vertically
        // between the eyebrow and the retry button.
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(
                Modifier
                    .size(12.dp)
                    .background(LegacyCritical, RoundedCornerShape(6.dp))
            )
            Text(
                text = "Ступень отклонена",
                color = LegacyText,
                style = aiGymTypography.headlineLarge.copy(
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.56).sp,
                ),
            )
            // rejectionReason is displayed verbatim. Any wording or translation must happen before
            // it reaches this screen.
            LegacyDetail(rejectionReason)
        }
        Spacer(Modifier.weight(1f))
        LegacyPrimaryButton(
            "Повторить ступень $ordinal",
            "legacy_calibration.rejected.retry",
            onRetry,
        )
    }
}

/**
 * Completion screen: shows the calculated maximum with its range when known, one filled bar per
 * step, and a button that becomes a loading state while training is being started.
 */
@Composable
fun LegacyCalibrationCompletedScreen(
    calculated1RmKg: BigDecimal?,
    lower1RmKg: BigDecimal?,
    upper1RmKg: BigDecimal?,
    totalSteps: Int,
    isStarting: Boolean,
    onContinueToTraining: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxSize().background(LegacyBackground).padding(horizontal = 22.dp).padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LegacyEyebrow("КАЛИБРОВКА", Modifier.padding(top = 16.dp))
        LegacyTitle("Калибровка\nзавершена", Modifier.padding(top = 16.dp))
        LegacyDetail(
            "Все ступени приняты сервером. Построен индивидуальный профиль сила–скорость.",
            Modifier.padding(top = 12.dp),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(LegacySurface)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A null calculated1RmKg switches the card to an explanatory message instead of the
            // number, so this screen never shows a placeholder value.
            if (calculated1RmKg != null) {
	                Text(
	                    "РАСЧЁТНЫЙ МАКСИМУМ",
                    color = LegacyText.copy(alpha = 0.45f),
                    style = legacyMono(size = 10.sp, weight = FontWeight.Medium, tracking = 0.9.sp),
                )
                Row(verticalAlignment = Alignment.Bottom) {
	                    Text(
	                        kgText(calculated1RmKg),
                        color = LegacyText,
                        style = aiGymTypography.headlineLarge.copy(fontSize = 44.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1.5).sp),
                    )
                    Text(
                        "кг",
                        modifier = Modifier.padding(start = 7.dp, bottom = 7.dp),
                        color = LegacyText.copy(alpha = 0.55f),
                        style = aiGymTypography.bodyMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
	                // The range line needs both bounds. If either one is null, only the point
	                // estimate is shown.
	                if (lower1RmKg != null && upper1RmKg != null) {
	                    Text(
                        "Диапазон: ${kgText(lower1RmKg)}–${kgText(upper1RmKg)} кг",
                        color = LegacyText.copy(alpha = 0.6f),
                        style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                    )
                }
            } else {
                Text(
                    "Расчётный максимум появится после подтверждённой попытки 1ПМ на экране «История».",
                    color = LegacyText.copy(alpha = 0.65f),
                    style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // coerceAtLeast(1) means totalSteps of 0 or less still draws one bar. All bars are
            // green because every step is complete on this screen.
            repeat(totalSteps.coerceAtLeast(1)) { Box(Modifier.weight(1f).height(6.dp).background(LegacyGreen, RoundedCornerShape(3.dp))) }
        }
        Spacer(Modifier.weight(1f))
        // enabled is !isStarting and loading is isStarting, so while the start request runs the
        // button cannot be tapped again.
        LegacyPrimaryButton(
            "К первой тренировке",
            "legacy_calibration.completed.continue",
            onContinueToTraining,
            !isStarting,
            isStarting,
        )
    }
}

// One calibration step: the current step is filled light, future steps get a dashed outline.
@Composable private fun LegacyProgressBlock(ui: LegacyCalibrationProgressStepUi, modifier: Modifier = Modifier) {
    // Appearance decides three looks: CURRENT is filled light, FUTURE is transparent with a dashed
    // outline, and any other value, including ACCEPTED, uses the surface colour.
    val current = ui.appearance == LegacyCalibrationStepAppearance.CURRENT
    val future = ui.appearance == LegacyCalibrationStepAppearance.FUTURE
    Column(
        modifier = modifier
            .height(60.dp)
            .then(
                if (future) {
                    // drawBehind sits before clip in the chain, so the later clip does not cut
                    // this outline. The dash pattern is 4 dp drawn, 4 dp gap.
                    Modifier.drawBehind {
                        drawRoundRect(
                            color = LegacyText.copy(alpha = 0.16f),
                            cornerRadius = CornerRadius(12.dp.toPx()),
                            style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))),
                        )
                    }
                } else {
                    Modifier
                },
            )
            .clip(RoundedCornerShape(12.dp))
            .background(if (current) LegacyText else if (future) Color.Transparent else LegacySurface),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Future steps use a slightly smaller, lighter weight label; current steps invert the text
        // to the background colour so it reads on the light fill.
        Text(ui.loadKg, color = if (current) LegacyBackground else if (future) LegacyText.copy(alpha = 0.35f) else LegacyText, style = legacyMono(if (future) 12.sp else 13.sp, if (future) FontWeight.Medium else FontWeight.SemiBold))
        // ACCEPTED steps replace their percentage with a fixed "accepted" label. Every other
        // appearance shows ui.percentage.
        Text(if (ui.appearance == LegacyCalibrationStepAppearance.ACCEPTED) "ПРИНЯТА" else ui.percentage, color = if (current) LegacyBackground.copy(alpha = 0.6f) else if (future) LegacyText.copy(alpha = 0.25f) else LegacyGreen, style = legacyMono(8.5.sp, FontWeight.Medium), modifier = Modifier.padding(top = 5.dp))
    }
}

/**
 * Card showing the target weight twice, as a small monospace header and as a large number, above
 * the barbell drawing. Both use kgText so they always match.
 */
@Composable
private fun LegacyLoadoutCard(
    weightKg: BigDecimal,
    barbell: LegacyCalibrationBarbellUi,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(LegacySurface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "СТАВИМ  ·  ${kgText(weightKg)} КГ",
            style = legacyMono(11.sp, FontWeight.SemiBold, tracking = 1.05.sp),
            color = LegacyText.copy(alpha = 0.45f),
        )
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = kgText(weightKg),
                style = aiGymTypography.headlineLarge.copy(
                    fontSize = 48.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-1.5).sp,
                ),
                color = LegacyText,
            )
            Text(
                text = "КГ",
                modifier = Modifier.padding(start = 5.dp, bottom = 7.dp),
                style = legacyMono(14.sp, FontWeight.SemiBold),
                color = LegacyText.copy(alpha = 0.45f),
            )
        }
        // barbell is non-null here, but the graphic still handles a null model or a null plate
        // list with its placeholder.
        LegacyBarbellGraphic(barbell)
    }
}

// Barbell card: plate layout (or a placeholder) on the left, per-side labels on the right.
@Composable
private fun LegacyBarbellGraphic(ui: LegacyCalibrationBarbellUi?) {
    Row(
        Modifier.fillMaxWidth().height(104.dp).clip(RoundedCornerShape(14.dp)).background(LegacyBarbellBackground).padding(end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The local named barbell holds only the plate list. When it is null, the placeholder text
        // replaces the drawing and the right-hand labels switch to their unavailable wording.
        val barbell = ui?.platesPerSide
        if (barbell != null) LegacyVectorBarbell(barbell, Modifier.weight(1f)) else Text("Нет точной раскладки", modifier = Modifier.weight(1f), color = LegacyText.copy(alpha = .48f), textAlign = TextAlign.Center, style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium))
        Column(Modifier.width(126.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.End) {
            Text(
                ui?.platesPerSideLabel ?: "Настройте гриф и блины",
                color = LegacyText.copy(alpha = if (barbell != null) .72f else .48f),
                textAlign = TextAlign.End,
                maxLines = 3,
                style = legacyMono(10.sp, FontWeight.Normal),
            )
            // The caption follows the plate list, not the label, so a label may still show next to
            // the unavailable caption.
            Text(
                if (barbell == null) "РАСКЛАДКА НЕДОСТУПНА" else "НА СТОРОНУ",
                color = LegacyText.copy(alpha = .45f),
                textAlign = TextAlign.End,
                style = legacyMono(10.sp, FontWeight.SemiBold, 1.1.sp),
            )
        }
    }
}

// Draws a vector barbell as a row of colored plates on a bar, and draws
// each plate as a rectangle whose size and color depend on its weight.
@Composable private fun LegacyVectorBarbell(plates: List<BigDecimal>, modifier: Modifier = Modifier) {
    // Draws left to right: a gradient bar segment, a 7 dp gray block, the plates in list order
    // with 2 dp gaps, then an 8 dp gray block. No sorting happens here, so the caller decides
    // plate order.
    Row(modifier.height(104.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(58.dp).height(9.dp).background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.85f), Color.Gray))))
        Box(Modifier.width(7.dp).height(25.dp).background(Color.Gray, RoundedCornerShape(2.dp)))
        Row(Modifier.padding(start = 2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            plates.forEach { LegacyPlate(it) }
        }
        Box(Modifier.width(8.dp).height(23.dp).background(Color.Gray, RoundedCornerShape(2.dp)))
    }
}
/**
 * Maps one plate weight to a size and colour through descending thresholds where the first match
 * wins.
 */
@Composable private fun LegacyPlate(weight: BigDecimal) {
    // toFloat is used only for comparisons against the thresholds, so small precision loss cannot
    // change the band for ordinary plate weights.
    val value = weight.toFloat()
    // A 15 kg plate fails the 25 and 20 checks and lands at 18×82 dp. Anything below 2.5 kg,
    // including 1.25, falls to the smallest 8×45 dp size.
    val (width, height) = when { value >= 25f -> 22.dp to 90.dp; value >= 20f -> 20.dp to 86.dp; value >= 15f -> 18.dp to 82.dp; value >= 10f -> 16.dp to 76.dp; value >= 5f -> 13.dp to 64.dp; value >= 2.5f -> 10.dp to 54.dp; else -> 8.dp to 45.dp }
    // Colours reuse the size bands, so 25 and 5 kg share a colour, as do 20 and 2.5 kg. There is
    // one extra band at 1.25 kg, and lighter plates are translucent white.
    val color = when { value >= 25f -> Color(0xFFD62E29); value >= 20f -> Color(0xFF1F61C7); value >= 15f -> Color(0xFFE6B01F); value >= 10f -> Color(0xFF248F4D); value >= 5f -> Color(0xFFD62E29); value >= 2.5f -> Color(0xFF1F61C7); value >= 1.25f -> Color(0xFFE6B01F); else -> Color.White.copy(alpha = .46f) }
    Box(Modifier.width(width).height(height).background(color, RoundedCornerShape(3.dp)))
}

@Composable
private fun LegacyWarning(
    message: String,
    modifier: Modifier = Modifier,
) {
    // Amber-tinted callout with a dot and wrapped text, used for the restart warning on the intro
    // screen.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(LegacyAmber.copy(alpha = 0.10f))
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // The Row sets no vertical alignment, so the dot sits at the top, and the 5 dp top padding
        // moves it down toward the first text line.
        Box(
            Modifier
                .padding(top = 5.dp)
                .size(9.dp)
                .background(LegacyAmber, RoundedCornerShape(5.dp)),
        )
        Text(
            message,
            Modifier.padding(start = 12.dp),
            color = LegacyText.copy(alpha = 0.75f),
            style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp),
        )
    }
}

/**
 * Same dot-and-text layout as the warning, but green and without a background, for the technique
 * guidance list.
 */
@Composable
private fun LegacyBullet(text: String) {
    Row {
        Box(
            Modifier
                .padding(top = 5.dp)
                .size(9.dp)
                .background(LegacyGreen, RoundedCornerShape(5.dp)),
        )
        Text(
            text,
            Modifier.padding(start = 12.dp),
            color = LegacyText.copy(alpha = 0.65f),
            style = aiGymTypography.bodyMedium.copy(fontSize = 14.5.sp, lineHeight = 18.sp),
        )
    }
}

/**
 * Small uppercase-style monospace label used as the top caption on every screen.
 */
@Composable
private fun LegacyEyebrow(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier,
        color = LegacyText.copy(alpha = 0.45f),
        style = legacyMono(size = 11.sp, weight = FontWeight.Medium, tracking = 0.8.sp),
    )
}

/**
 * Large bold headline. Callers put "\n" in the text to force the two-line titles.
 */
@Composable
private fun LegacyTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier,
        color = LegacyText,
        style = aiGymTypography.headlineLarge.copy(
            fontSize = 30.sp,
            lineHeight = 35.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.9).sp,
        ),
    )
}

/**
 * Secondary body text at 60% alpha. The rejection screen also uses it for the server-provided
 * reason.
 */
@Composable
private fun LegacyDetail(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier,
        color = LegacyText.copy(alpha = 0.60f),
        style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 19.sp),
    )
}

/**
 * Thin wrapper so every primary action carries a test tag. enabled and loading are passed through
 * positionally to ActionButton.
 */
@Composable
private fun LegacyPrimaryButton(title: String, tag: String, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false) {
    ActionButton(title, onClick, Modifier.testTag(tag), enabled, loading)
}

@Composable
private fun LegacySecondaryButton(title: String, tag: String, onClick: () -> Unit) {
    // The whole 44 dp full-width box is the tap target, not just the text, and the title doubles
    // as the accessibility description.
    Box(
        Modifier.fillMaxWidth().height(44.dp).clickable(onClick = onClick).testTag(tag).semantics {
            role = Role.Button
            contentDescription = title
        },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = title,
            color = LegacyText.copy(alpha = 0.48f),
            style = aiGymTypography.bodyMedium.copy(fontWeight = FontWeight.Medium, fontSize = 15.sp)
        )
    }
}

/**
 * Picks the rep phrase: (1, 1) gives "1 повтор", (5, 5) gives "5 повторения", and (3, 5) gives
 * "3–5 повторения". The order of minimum and maximum is not checked, so (5, 3) prints "5–3".
 */
private fun legacyRepText(minimum: Int, maximum: Int): String {
    return if (minimum == maximum && maximum == 1) "1 повтор" else if (minimum == maximum) "$maximum повторения" else "$minimum–$maximum повторения"
}

/**
 * Line height is always 1.2 times the font size, so 10 sp text gets a 12 sp line. Tracking
 * defaults to 0 sp when omitted.
 */
private fun legacyMono(size: TextUnit, weight: FontWeight, tracking: TextUnit = 0.sp) =
    aiGymTypography.bodyMedium.copy(
        fontFamily = FontFamily.Monospace,
        fontSize = size,
        lineHeight = (size.value * 1.2f).sp,
        fontWeight = weight,
        letterSpacing = tracking,
    )
