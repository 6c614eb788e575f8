/*
 * Jetpack Compose screens for a calibration flow: a setup screen with two weight steppers and a
 * list of loads supplied by the caller, a per-step screen, a rejected-set screen, a ready screen
 * and a completed screen. Every screen is stateless: values arrive as parameters and each tap goes
 * straight to a callback, so the caller owns the state and picks which screen to show. On the
 * setup screen the main button asks for a preview until a non-empty load list exists, and then
 * starts the calibration. The private button, message and text-style helpers at the bottom give
 * all screens the same look, test tags and button semantics.
 */
package com.renrerel.aigym.feature.directcalibration.ui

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.program.ui.ProgramWeightStepper
import com.renrerel.aigym.feature.program.ui.kgText

import java.math.BigDecimal

/**
 * Palette for every screen here; DirectCritical colours only the preview error text and
 * DirectGreen only the loading spinner.
 */
private val DirectBackground = Color(0xFF0A0A0B)
private val DirectRaised = Color(0xFF111114)
private val DirectDarkButton = Color(0xFF1C1C21)
private val DirectText = Color(0xFFF4F3F1)
private val DirectGreen = Color(0xFF6BE39A)
private val DirectCritical = Color(0xFFF2603E)

/**
 * Holds no state of its own: the steppers report new values through onStartingChange and
 * onIncrementChange, and the caller must pass them back as startingKg and incrementKg, or the
 * steppers will not move.
 */
@Composable
fun DirectCalibrationSetupScreen(
    startingKg: BigDecimal,
    incrementKg: BigDecimal,
    preview: DirectCalibrationPreviewUi?,
    isPreviewLoading: Boolean,
    previewError: String?,
    isBusy: Boolean,
    onStartingChange: (BigDecimal) -> Unit,
    onIncrementChange: (BigDecimal) -> Unit,
    onPreview: () -> Unit,
    onStart: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // verticalScroll lets the column grow past the screen height when the preview lists many
    // loads; the horizontal padding sits outside the scrolling area.
    Column(
        modifier
            .fillMaxSize()
            .background(DirectBackground)
            .padding(horizontal = 22.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            "КАЛИБРОВКА",
            color = DirectText.copy(alpha = .45f),
            style = directMono(11.sp, FontWeight.Medium, 0.8.sp),
            modifier = Modifier.padding(top = 16.dp),
        )
        Text(
            "Настройте ступени",
            style = aiGymTypography.headlineLarge.copy(fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.9).sp),
            color = DirectText,
            modifier = Modifier.padding(top = 16.dp),
        )
        Text(
            "Укажите первый вес и шаг. Перед началом сервер покажет все ступени калибровки.",
            style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 19.sp),
            color = DirectText.copy(alpha = .6f),
            modifier = Modifier.padding(top = 12.dp),
        )

        // The first weight is limited to 0.5 to 1000 kg and the increment to 0.5 to 100 kg; both
        // move in 0.5 kg steps and are locked while isBusy is true.
        DirectLabeledInput("Первый вес", startingKg, BigDecimal("0.5"), BigDecimal("1000"), isBusy, onStartingChange, Modifier.padding(top = 22.dp))
        DirectLabeledInput("Шаг увеличения", incrementKg, BigDecimal("0.5"), BigDecimal("100"), isBusy, onIncrementChange, Modifier.padding(top = 16.dp))

        // Order of precedence: loading wins over an error, and an error wins over a preview, so a
        // stale preview stays hidden while a new one loads. A preview with an empty loadsKg list
        // shows nothing here.
        if (isPreviewLoading) {
            Row(Modifier.padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = DirectGreen, strokeWidth = 2.dp)
                Text("Проверяем ступени...", style = aiGymTypography.bodyMedium, color = DirectText.copy(alpha = .6f), modifier = Modifier.padding(start = 10.dp))
            }
        } else if (previewError != null) {
            Text(previewError, style = aiGymTypography.bodyMedium, color = DirectCritical, modifier = Modifier.padding(top = 20.dp))
        } else if (preview != null && preview.loadsKg.isNotEmpty()) {
            DirectPreview(preview, Modifier.padding(top = 20.dp))
        }

        Column(Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 40.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The same check decides the label, the test tag and the callback, so they always
            // match. For example, with preview null the button reads "Показать ступени" and calls
            // onPreview; once loadsKg is [20, 25, 30] it reads "Начать калибровку" and calls
            // onStart. It is disabled whenever isBusy is true.
            DirectPrimaryButton(
                title = if (preview?.loadsKg?.isNotEmpty() == true) "Начать калибровку" else "Показать ступени",
                enabled = !isBusy,
                tag = if (preview?.loadsKg?.isNotEmpty() == true) "direct_calibration.start" else "direct_calibration.preview",
                onClick = if (preview?.loadsKg?.isNotEmpty() == true) onStart else onPreview,
            )
            // Also disabled while isBusy, so the user cannot leave during a pending request.
            DirectSecondaryButton("Позже", !isBusy, "direct_calibration.later", onLater)
        }
    }
}

/**
 * Title above a ProgramWeightStepper. The step is fixed at 0.5 whatever min and max are, and busy
 * is inverted into the stepper's enabled flag.
 */
@Composable
private fun DirectLabeledInput(
    title: String,
    value: BigDecimal,
    min: BigDecimal,
    max: BigDecimal,
    busy: Boolean,
    onChange: (BigDecimal) -> Unit,
    modifier: Modifier,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium), color = DirectText.copy(alpha = .6f))
        ProgramWeightStepper(value, min, max, BigDecimal("0.5"), !busy, onChange)
    }
}

/**
 * Rounded raised card that lists loadsKg in order. It is shown only when the list is non-empty, so
 * it never draws a bare header.
 */
@Composable
private fun DirectPreview(preview: DirectCalibrationPreviewUi, modifier: Modifier) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(DirectRaised)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("СТУПЕНИ КАЛИБРОВКИ", color = DirectText.copy(alpha = .45f), style = directMono(11.sp, FontWeight.Medium, 0.8.sp))
        // Numbering counts from one, so loads [20, 22.5] become the rows "Ступень 1" and "Ступень
        // 2".
        preview.loadsKg.forEachIndexed { index, loadKg ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                Text("Ступень ${index + 1}", style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium), color = DirectText)
                // The weighted spacer pushes the load to the right edge of the row.
                Spacer(Modifier.weight(1f))
                Text("${kgText(loadKg)} кг", style = directMono(16.sp, FontWeight.Bold), color = DirectText)
            }
        }
    }
}

/**
 * Screen for one calibration step. ordinal and total are printed as given, with no range check,
 * for example "СТУПЕНЬ 2 ИЗ 4". The record button is always enabled and calls onRecordUnavailable.
 */
@Composable
fun DirectCalibrationStepScreen(
    ordinal: Int,
    total: Int,
    loadKg: BigDecimal,
    targetRepsMin: Int,
    targetRepsMax: Int,
    hasRecordedSet: Boolean,
    onRecordUnavailable: () -> Unit,
    onSensors: () -> Unit,
    onDiscard: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize().background(DirectBackground).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically)) {
        Text("СТУПЕНЬ $ordinal ИЗ $total", style = directMono(12.sp, FontWeight.Medium), color = DirectText.copy(alpha = .45f))
        Text("${kgText(loadKg)} кг", style = directMono(42.sp, FontWeight.Bold), color = DirectText)
        // Shows the target range with an en dash, for example 5 and 8 give "5–8 повторений".
        Text("$targetRepsMin–$targetRepsMax повторений", style = aiGymTypography.bodyLarge, color = DirectText.copy(alpha = .6f))
        DirectPrimaryButton("Начать запись", true, "direct_calibration.record", onRecordUnavailable)
        DirectSecondaryButton("Открыть датчики", true, "direct_calibration.sensors", onSensors)
        // Discarding is offered only after a set has been recorded, so the first step never shows
        // the button.
        if (hasRecordedSet) DirectSecondaryButton("Отменить последний подход", true, "direct_calibration.discard", onDiscard)
    }
}

/**
 * The only action offered is discarding the last set, and the text names the step to repeat. No
 * secondary button is passed, so DirectFlowMessage omits it.
 */
@Composable
fun DirectCalibrationRejectedScreen(ordinal: Int, onDiscard: () -> Unit, modifier: Modifier = Modifier) {
    DirectFlowMessage("Подход не принят", "Отмените последний подход, чтобы повторить ступень $ordinal.", "Отменить последний подход", onDiscard, modifier = modifier)
}

/**
 * Uses the same centred layout as DirectFlowMessage but builds it inline, because its second
 * button depends on hasRecordedSet and uses its own "direct_calibration.discard" tag. The complete
 * button is always enabled.
 */
@Composable
fun DirectCalibrationReadyScreen(hasRecordedSet: Boolean, onComplete: () -> Unit, onDiscard: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxSize().background(DirectBackground).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically)) {
        Text("Все ступени записаны", style = aiGymTypography.titleLarge.copy(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp), color = DirectText)
        Text("Сервер подготовил результат калибровки.", style = aiGymTypography.bodyLarge, color = DirectText.copy(alpha = .6f), textAlign = TextAlign.Center)
        DirectPrimaryButton("Завершить калибровку", true, "direct_calibration.complete", onComplete)
        if (hasRecordedSet) DirectSecondaryButton("Отменить последний подход", true, "direct_calibration.discard", onDiscard)
    }
}

/**
 * Final screen with two actions: configuring the program or closing the flow.
 */
@Composable
fun DirectCalibrationCompletedScreen(onConfigureProgram: () -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) {
    DirectFlowMessage(
        title = "Калибровка завершена",
        detail = "Настройте программу отдельно, используя подтверждённый сервером результат.",
        primary = "Настроить программу",
        onPrimary = onConfigureProgram,
        secondary = "Готово",
        onSecondary = onClose,
        modifier = modifier,
    )
}

/**
 * Shared centred message layout. Its tags are the same on every screen that uses it, so in tests
 * the screens can be told apart only by their text.
 */
@Composable
private fun DirectFlowMessage(
    title: String,
    detail: String,
    primary: String,
    onPrimary: () -> Unit,
    secondary: String? = null,
    onSecondary: (() -> Unit)? = null,
    modifier: Modifier,
) {
    Column(modifier.fillMaxSize().background(DirectBackground).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically)) {
        Text(title, style = aiGymTypography.titleLarge.copy(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp), color = DirectText)
        Text(detail, style = aiGymTypography.bodyLarge, color = DirectText.copy(alpha = .6f), textAlign = TextAlign.Center)
        DirectPrimaryButton(primary, true, "direct_calibration.primary", onPrimary)
        // The secondary button appears only when both its label and its callback are given; a
        // label without a callback draws nothing.
        if (secondary != null && onSecondary != null) DirectSecondaryButton(secondary, true, "direct_calibration.secondary", onSecondary)
    }
}

/**
 * Filled pill button. When disabled, the clickable modifier is left out, so taps do nothing, and
 * the colours turn grey. The title is also set as the content description.
 */
@Composable
private fun DirectPrimaryButton(title: String, enabled: Boolean, tag: String, onClick: () -> Unit) {
    // clip comes before background, so the fill follows the rounded shape. The semantics block
    // keeps Role.Button even when the button is disabled.
    Box(
        Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(25.dp)).background(if (enabled) Color.Black else Color(0xFFE5E5E5)).then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier).testTag(tag).semantics { role = Role.Button; contentDescription = title },
        contentAlignment = Alignment.Center,
    ) {
        Text(title, style = aiGymTypography.bodyLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold), color = if (enabled) Color.White else Color.Gray)
    }
}

/**
 * Text-only button with no background. A disabled button only fades its text from 0.48 to 0.25
 * alpha and drops the click handler.
 */
@Composable
private fun DirectSecondaryButton(title: String, enabled: Boolean, tag: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(44.dp).then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier).testTag(tag).semantics { role = Role.Button; contentDescription = title },
        contentAlignment = Alignment.Center,
    ) {
        Text(title, style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium), color = DirectText.copy(alpha = if (enabled) .48f else .25f))
    }
}

/**
 * Monospaced copy of bodyMedium used for labels and weights. Tracking defaults to zero when the
 * caller leaves it out.
 */
private fun directMono(size: TextUnit, weight: FontWeight, tracking: TextUnit = 0.sp): TextStyle =
    aiGymTypography.bodyMedium.copy(fontSize = size, fontWeight = weight, letterSpacing = tracking, fontFamily = FontFamily.Monospace)
