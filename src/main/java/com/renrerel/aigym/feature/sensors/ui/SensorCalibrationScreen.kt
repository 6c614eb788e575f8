/*
 * Renders the sensor calibration flow as a stateless Compose screen driven by a presentation
 * object and a set of callbacks. The top-level composable draws a fixed header, then passes the
 * same presentation state to two dispatchers: CalibrationContent for the body and
 * CalibrationActions for the buttons, so text and buttons always agree. The screen never changes
 * state itself. Every user action, including system back, goes to a callback, and the screen moves
 * on only when the caller supplies a new presentation. Colours and text-style helpers are
 * file-private and shared by all pieces.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.aiGymTypography

/**
 * Palette shared by the whole screen. The secondary, caption and muted tones are CalibrationText
 * at lower alpha rather than separate colours, so changing CalibrationText shifts all four.
 */
private val CalibrationBackground = Color.White
private val CalibrationRaised = Color(0xFFF7F7F7)
private val CalibrationText = Color(0xFF212325)
private val CalibrationSecondary = CalibrationText.copy(alpha = 0.60f)
private val CalibrationCaption = CalibrationText.copy(alpha = 0.45f)
private val CalibrationMuted = CalibrationText.copy(alpha = 0.48f)
private val CalibrationGreen = Color(0xFF3C7E3E)
private val CalibrationCritical = Color(0xFFBE432F)

/**
 * Stacks header, content and actions in one column. The two weighted spacers split the spare
 * height equally, which centres the content between the header and the actions and pushes the
 * actions to the bottom.
 */
@Composable
public fun SensorCalibrationScreen(
    presentation: SensorCalibrationPresentation,
    callbacks: SensorCalibrationCallbacks,
    modifier: Modifier = Modifier,
) {
    // System back goes to onClose in every state, including Calibrating and Verifying, where no
    // on-screen button is drawn.
    BackHandler(onBack = callbacks::onClose)
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(CalibrationBackground)
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("КАЛИБРОВКА ДАТЧИКА", color = CalibrationCaption, style = calibrationKicker())
            Text(presentation.sideLabel, color = CalibrationText, style = calibrationTitle())
        }
        // The 8 dp minimum keeps a gap under the header even when the column has no spare height
        // for the weights to share.
        Spacer(Modifier.heightIn(min = 8.dp).weight(1f))
        CalibrationContent(presentation.state)
        Spacer(Modifier.weight(1f))
        CalibrationActions(presentation.state, callbacks)
    }
}

@Composable
private fun CalibrationContent(state: SensorCalibrationPresentationState) {
    // Warning, Calibrating and Verifying are matched by equality as single objects, while Waiting,
    // Success and Failure are type-checked because they carry data the body reads.
    when (state) {
        SensorCalibrationPresentationState.Warning -> CalibrationWarning()
        is SensorCalibrationPresentationState.Waiting -> CalibrationWaiting(state.isStill)
        // Both progress states share one spinner row and differ only in the label.
        SensorCalibrationPresentationState.Calibrating -> CalibrationProgress("Калибруем и сохраняем в датчик...")
        SensorCalibrationPresentationState.Verifying -> CalibrationProgress("Проверяем результат...")
        is SensorCalibrationPresentationState.Success -> CalibrationResult(
            title = "Готово",
            message = "Датчик показывает ${state.magnitudeText} g в покое — как и должен.",
            color = CalibrationGreen,
        )
        is SensorCalibrationPresentationState.Failure -> CalibrationResult(
            title = "Не удалось",
            message = state.reason,
            color = CalibrationCritical,
        )
    }
}

@Composable
private fun CalibrationWarning() {
    // A raised card holding the warning text, followed by three bullet instructions for placing
    // the sensor.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(CalibrationRaised, RoundedCornerShape(14.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Калибровка перезапишет настройки датчика навсегда",
                color = CalibrationText,
                style = calibrationBody(16.sp, FontWeight.Bold),
            )
            Text(
                text = "Они хранятся в самом датчике и не сбрасываются при выключении. " +
                    "Калибровка на неровной поверхности испортит все последующие измерения.",
                color = CalibrationSecondary,
                style = calibrationBody(14.sp),
            )
        }
        CalibrationBullet("Снимите датчик с грифа.")
        CalibrationBullet("Положите на ровную горизонтальную поверхность нужной стороной вверх.")
        CalibrationBullet("Не трогайте его до конца калибровки.")
    }
}

/**
 * The bullet is a 5 dp rounded dot. The body text is 15 sp with a 19 sp line height, so the dot's
 * 7 dp top offset plus half its own size (2.5 dp) lands near the middle of the first line (9.5).
 * Alignment.Top keeps the dot beside the first line when the text wraps.
 */
private @Composable
fun CalibrationBullet(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .padding(top = 7.dp)
                .size(5.dp)
                .background(CalibrationCaption, RoundedCornerShape(3.dp)),
        )
        Text(text, color = CalibrationText.copy(alpha = 0.85f), style = calibrationBody(15.sp))
    }
}

/**
 * isStill switches the headline text and turns it green. CalibrationActions uses the same flag to
 * enable the calibrate button, so the message and the button change together.
 */
@Composable
private fun CalibrationWaiting(isStill: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = if (isStill) "Датчик неподвижен" else "Ждём, пока датчик успокоится...",
            color = if (isStill) CalibrationGreen else CalibrationText,
            style = calibrationBody(17.sp, FontWeight.SemiBold),
        )
        Text(
            text = "Не двигайте датчик. Кнопка станет активной, когда он будет полностью неподвижен.",
            color = CalibrationSecondary,
            style = calibrationBody(14.sp),
        )
    }
}

/**
 * Shows a small 20 dp spinner beside a label. It has no cancel control of its own.
 */
@Composable
private fun CalibrationProgress(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = CalibrationGreen,
            strokeWidth = 2.dp,
        )
        Text(text, color = CalibrationSecondary, style = calibrationBody(15.sp))
    }
}

/**
 * Shared by Success and Failure; only the title, message and title colour differ. The message is
 * shown exactly as the state supplies it.
 */
@Composable
private fun CalibrationResult(title: String, message: String, color: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = color, style = calibrationBody(20.sp, FontWeight.Bold))
        Text(message, color = CalibrationSecondary, style = calibrationBody(14.sp))
    }
}

@Composable
private fun CalibrationActions(
    state: SensorCalibrationPresentationState,
    callbacks: SensorCalibrationCallbacks,
) {
    // Each state maps to a fixed set of callbacks: Warning leads to onContinue, Waiting leads to
    // onCalibrate gated on isStill, Success offers only a close button, and Failure offers onRetry
    // or onClose.
    when (state) {
        SensorCalibrationPresentationState.Warning -> CalibrationActionStack(
            primaryTitle = "Продолжить",
            primaryClick = callbacks::onContinue,
            secondaryTitle = "Отмена",
            secondaryClick = callbacks::onClose,
        )
        is SensorCalibrationPresentationState.Waiting -> CalibrationActionStack(
            primaryTitle = "Калибровать",
            primaryClick = callbacks::onCalibrate,
            primaryEnabled = state.isStill,
            secondaryTitle = "Отмена",
            secondaryClick = callbacks::onClose,
        )
        // No buttons appear while calibrating or verifying, so back is the only way out of these
        // states.
        SensorCalibrationPresentationState.Calibrating,
        SensorCalibrationPresentationState.Verifying,
        -> Unit
        is SensorCalibrationPresentationState.Success -> CalibrationPrimaryAction("Закрыть", callbacks::onClose)
        is SensorCalibrationPresentationState.Failure -> CalibrationActionStack(
            primaryTitle = "Повторить",
            primaryClick = callbacks::onRetry,
            secondaryTitle = "Закрыть",
            secondaryClick = callbacks::onClose,
        )
    }
}

/**
 * primaryEnabled defaults to true. Only the Waiting state passes false, so that the calibrate
 * button stays disabled until the sensor is still.
 */
@Composable
private fun CalibrationActionStack(
    primaryTitle: String,
    primaryClick: () -> Unit,
    secondaryTitle: String,
    secondaryClick: () -> Unit,
    primaryEnabled: Boolean = true,
) {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        CalibrationPrimaryAction(primaryTitle, primaryClick, primaryEnabled)
        CalibrationSecondaryAction(secondaryTitle, secondaryClick)
    }
}

@Composable
private fun CalibrationPrimaryAction(title: String, click: () -> Unit, enabled: Boolean = true) {
    ActionButton(title = title, onClick = click, enabled = enabled)
}

/**
 * The secondary action is a clickable Text instead of a button. Because clickable comes before
 * padding, the whole 44 dp height accepts taps, while the 11 dp top padding pushes the 19 sp text
 * line down to sit near the middle of that height.
 */
@Composable
private fun CalibrationSecondaryAction(title: String, click: () -> Unit) {
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable(onClick = click)
            .padding(top = 11.dp),
        color = CalibrationMuted,
        textAlign = TextAlign.Center,
        style = calibrationBody(15.sp, FontWeight.Medium),
    )
}

/**
 * A small monospace label style whose line height equals its font size (11 sp), so the label adds
 * no extra vertical space above the title.
 */
private fun calibrationKicker(): TextStyle = aiGymTypography.bodyMedium.copy(
    fontSize = 11.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = FontFamily.Monospace,
    letterSpacing = 0.9.sp,
    lineHeight = 11.sp,
)

private fun calibrationTitle(): TextStyle = aiGymTypography.titleLarge.copy(
    fontSize = 26.sp,
    fontWeight = FontWeight.Bold,
    lineHeight = 31.sp,
)

/**
 * The line height is always the font size plus 4 sp, taken from size.value. For example, 14.sp
 * gives 18.sp and 20.sp gives 24.sp. The weight defaults to Normal.
 */
private fun calibrationBody(size: TextUnit, weight: FontWeight = FontWeight.Normal): TextStyle =
    aiGymTypography.bodyMedium.copy(fontSize = size, fontWeight = weight, lineHeight = (size.value + 4f).sp)
