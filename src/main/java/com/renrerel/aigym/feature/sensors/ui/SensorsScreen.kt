/*
 * Renders the sensors feature in Compose. SensorsScreen picks one layout for each
 * SensorsScreenModel variant, and every user action is forwarded to SensorsScreenCallbacks. The
 * screens keep no state of their own beyond scroll positions, focus handling and the coroutine
 * scope that scrolls the activation field into view. The Ready variant draws a white list of the
 * left and right sensor cards, with advisories and an optional side-swap overlay. The other
 * variants build on DarkScreen, a padded full-size column, and share the DarkPrimary and
 * MutedSecondary buttons and the mono, darkTitle and darkBody text styles.
 * RecordingConnectionLostScreen repeats the connection-lost layout as a public composable driven
 * by plain lambdas.
 */
package com.renrerel.aigym.feature.sensors.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.R
import com.renrerel.aigym.core.design.AiGymColors
import com.renrerel.aigym.core.design.HidesPrimaryTabBar
import com.renrerel.aigym.core.design.aiGymTypography
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Palette for the non-Ready screens. SensorsDark is opaque white; it is the DarkScreen background
 * and the text and spinner colour on filled buttons. SensorsDarkText fills primary buttons and
 * selected side buttons, and it also serves as the main text colour.
 */
private val SensorsDark = Color(0xFFFFFFFF)
private val SensorsDarkSurface = Color(0xFFF0F0F0)
private val SensorsDarkRaised = Color(0xFFF7F7F7)
private val SensorsDarkButton = Color(0xFFDBDBDB)
private val SensorsDarkText = Color(0xFF212325)
/**
 * The muted and caption tones are SensorsDarkText at 60% and 45% alpha, so they follow it if its
 * colour changes.
 */
private val SensorsDarkMuted = SensorsDarkText.copy(alpha = 0.60f)
private val SensorsDarkCaption = SensorsDarkText.copy(alpha = 0.45f)
private val SensorsGreen = Color(0xFF3C7E3E)
private val SensorsCritical = Color(0xFFBE432F)
private val SensorsReadyGreen = Color(0xFF249E4F)
private val SensorsAmber = Color(0xFFAA7013)

/** Маршрутизация. */
@Composable
fun SensorsScreen(
    model: SensorsScreenModel,
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier = Modifier,
) {
    // Each variant maps to exactly one composable. Variants matched without `is` are single values
    // and pass only callbacks and modifier. Variants matched with `is` carry data, which is handed
    // to their screen as the smart-cast model.
    when (model) {
        SensorsScreenModel.Loading -> SensorsLoading(callbacks, modifier)
        is SensorsScreenModel.Ready -> {
            // Only the Ready branch composes HidesPrimaryTabBar. It is composed just before
            // SensorsReady and leaves composition together with it when the model switches to
            // another variant.
            HidesPrimaryTabBar()
            SensorsReady(model, callbacks, modifier)
        }
        is SensorsScreenModel.Assignment -> SensorsAssignment(model, callbacks, modifier)
        SensorsScreenModel.EmptyAssignment -> SensorsEmptyAssignment(callbacks, modifier)
        SensorsScreenModel.Setup -> SensorsSetup(callbacks, modifier)
        SensorsScreenModel.PermissionDenied -> SensorsPermissionDenied(callbacks, modifier)
        SensorsScreenModel.BluetoothOff -> SensorsBluetoothOff(callbacks, modifier)
        is SensorsScreenModel.BindingFailed -> SensorsBindingFailed(model, callbacks, modifier)
        is SensorsScreenModel.ConnectionLost -> SensorsConnectionLost(model, callbacks, modifier)
    }
}

/**
 * White layout for bound sensors. It has a fixed header, a weighted scrolling middle with
 * advisories and the left then right cards, and a pinned add-device button at the bottom. The swap
 * overlay is drawn over all of it inside the outer Box.
 */
@Composable
private fun SensorsReady(
    ready: SensorsScreenModel.Ready,
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            SensorsNavigationHeader(
                onBack = callbacks::onBack,
            )

            // weight(1f) gives the scroll area only the height left over after the header and the
            // bottom button. As a result the button stays pinned and only the cards scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                Spacer(Modifier.height(10.dp))
                // Advisory actions are wired straight to the callbacks; this screen only passes
                // the list through.
                SensorAdvisories(
                    advisories = ready.advisories,
                    onReconnect = callbacks::onReconnectAdvisory,
                    onContinueTraining = callbacks::onContinueTraining,
                    onOpenCalibration = callbacks::onOpenCalibration,
                )
                // The 12 dp gap is added only when advisories exist. With an empty list, the 10 dp
                // top spacer sits directly above the left card.
                if (ready.advisories.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                }
                // The left card is always drawn before the right one, whatever order the sensors
                // were found in.
                SensorReadyCard(
                    model = ready.left,
                )
                Spacer(Modifier.height(20.dp))
                SensorReadyCard(
                    model = ready.right,
                )
                Spacer(Modifier.height(14.dp))
            }

            // The button is a clickable Text. The 50 dp height, the 25 dp rounded clip and the
            // black fill form the pill. The final 14 dp top padding sits inside the background and
            // places the 22 sp line near the middle: 14 + 22 = 36 of 50 dp. Because the clip comes
            // before background and clickable, both the fill and the ripple are rounded.
            Text(
                text = "Добавить устройство",
                color = Color.White,
                textAlign = TextAlign.Center,
                style = aiGymTypography.titleLarge.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 22.sp,
                ),
                modifier = Modifier
                    .padding(start = 20.dp, end = 20.dp, bottom = 6.dp)
                    .fillMaxWidth()
                    .height(50.dp)
                    .clip(RoundedCornerShape(25.dp))
                    .background(Color.Black)
                    .clickable(onClick = callbacks::onOpenReassign)
                    .padding(top = 14.dp),
            )
        }

        // The overlay is a later child of the Box, so it draws over the whole column. Its
        // full-size scrim also covers the header and the bottom button.
        if (ready.reassignVisible) {
            SideReassignModal(
                ready = ready,
                callbacks = callbacks,
            )
        }
    }
}

/**
 * Header with a hand-drawn back chevron on the left and the screen title centred across the full
 * width.
 */
@Composable
private fun SensorsNavigationHeader(onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(49.dp)
            .padding(horizontal = 8.dp),
    ) {
        // Back arrow drawn as a left-pointing chevron
        Canvas(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = (-5).dp)
                .size(44.dp)
                .clickable(onClick = onBack),
        ) {
            // Both strokes meet at x = 16 dp on the vertical centre and run out to x = 27 dp, 9 dp
            // above and 9 dp below it, forming the chevron. The 44 dp canvas is shifted 5 dp left
            // and is itself the clickable back target.
            val y = size.height / 2f
            drawLine(
                color = Color.Black,
                start = Offset(27.dp.toPx(), y - 9.dp.toPx()),
                end = Offset(16.dp.toPx(), y),
                strokeWidth = 2.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
            drawLine(
                color = Color.Black,
                start = Offset(16.dp.toPx(), y),
                end = Offset(27.dp.toPx(), y + 9.dp.toPx()),
                strokeWidth = 2.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
        // The title is aligned to the centre of the Box on its own, so the chevron's width does
        // not push it off centre.
        Text(
            text = "Датчики",
            modifier = Modifier.align(Alignment.Center),
            color = Color.Black,
            style = aiGymTypography.titleLarge.copy(
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            ),
        )
    }
}

// Sensor row with its icon, serial number, battery status and connection state.
@Composable
private fun SensorReadyCard(model: SensorCardModel) {
    // The fixed 104 dp height keeps both cards the same size. The image and the text column are
    // separated by 26 dp, and the text column takes the remaining width through weight.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(104.dp)
            .background(AiGymColors.card, RoundedCornerShape(10.dp))
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(26.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.figma_sensor),
            contentDescription = null,
            modifier = Modifier.size(width = 44.dp, height = 50.dp),
            contentScale = ContentScale.Fit,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Serial and battery lines are single-line with step-based auto-size. The font shrinks
            // in 0.2 sp steps until the text fits the width left after the image: from 18 down to
            // 12.6 sp for the serial, and from 14 down to 10.5 sp for the battery line.
            Text(
                text = model.serial,
                color = Color.Black,
                style = aiGymTypography.titleMedium.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 22.sp,
                ),
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 12.6.sp,
                    maxFontSize = 18.sp,
                    stepSize = 0.2.sp,
                ),
            )
            // A null batteryText shows a dash instead of a value, so the label is always present.
            Text(
                text = "Заряд батареи: ${model.batteryText ?: "—"}",
                color = Color.Black,
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                ),
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 10.5.sp,
                    maxFontSize = 14.sp,
                    stepSize = 0.2.sp,
                ),
            )
            // Only the connected flag decides the wording and colour: green when connected, black
            // at 55% alpha otherwise.
            Text(
                text = if (model.connected) "Подключен" else "Не подключен",
                color = if (model.connected) SensorsReadyGreen else Color.Black.copy(alpha = 0.55f),
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp,
                ),
            )
        }
    }
}

/**
 * Overlay for swapping the L and R bindings. It shows the current serials and offers a swap button
 * and a close button.
 */
@Composable
private fun SideReassignModal(
    ready: SensorsScreenModel.Ready,
    callbacks: SensorsScreenCallbacks,
) {
    // The scrim is black at 32% alpha over the full screen. The sheet sits at the bottom with 22
    // dp side and 40 dp vertical margins.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f))) {
        // The BackHandler exists only while the overlay is composed, and while enabled it takes
        // precedence over handlers registered earlier. System back therefore calls onCloseReassign
        // while the overlay is open.
        BackHandler(onBack = callbacks::onCloseReassign)
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 22.dp, vertical = 40.dp)
                .fillMaxWidth()
                .background(SensorsDarkSurface, RoundedCornerShape(22.dp))
                .padding(22.dp),
        ) {
            Text("НАЗНАЧЕНИЕ СТОРОН", style = mono(10.sp), color = SensorsDarkCaption)
            Text("Поменять стороны L/R", style = darkTitle(24.sp), color = SensorsDarkText)
            // Uses the serials from the left and right card models, so the text matches the cards
            // behind the overlay.
            Text(
                text = "Текущая привязка: L — ${ready.left.serial}, R — ${ready.right.serial}.",
                style = darkBody(14.5.sp),
                color = SensorsDarkMuted,
            )
            // ready.isSwapping is passed as loading. While a swap runs, the button shows a spinner
            // and ignores taps, but the close button stays active.
            DarkPrimary(
                "Поменять местами L ↔ R",
                ready.isSwapping,
                callbacks::onSwapSides,
            )
            DarkSecondary("Закрыть", callbacks::onCloseReassign)
        }
    }
}

/**
 * Centred spinner with a status line, shown while the binding check is running. The only input
 * here is the modifier, since no action is offered.
 */
@Composable
private fun SensorsLoading(callbacks: SensorsScreenCallbacks, modifier: Modifier) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        modifier = modifier.fillMaxSize().background(SensorsDark),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = SensorsGreen,
            strokeWidth = 2.dp,
        )
        Text(
            text = "Проверяем привязку датчиков...",
            style = darkBody(14.sp),
            color = SensorsDarkMuted,
            modifier = Modifier.padding(top = 16.dp),
        )
    }
}

// Draws the sensor assignment screen: a heading, the candidate list or a
// searching indicator, the activation input and the confirm button.
@Composable
private fun SensorsAssignment(
    model: SensorsScreenModel.Assignment,
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier,
) {
    // scroll = true makes DarkScreen scrollable and adds imePadding. This lets the activation
    // field and the confirm button be scrolled above the keyboard.
    DarkScreen(modifier, true) {
        // The kicker switches between a searching label and a "found N" label that uses the
        // candidate count.
        SensorsKicker(
            if (model.candidates.isEmpty()) {
                "ДАТЧИКИ · ПОИСК"
            } else {
                "ДАТЧИКИ · НАЙДЕНО ${model.candidates.size}"
            }
        )
        Text(
            text = "Назначьте\nстороны",
            modifier = Modifier.padding(top = 16.dp),
            color = SensorsDarkText,
            style = darkTitle(size = 28.sp),
        )
        Text(
            text = "Закрепите датчики на концах грифа. Выберите, какой датчик на левом конце, как атлет видит лёжа.",
            modifier = Modifier.padding(top = 12.dp),
            color = SensorsDarkMuted,
            style = darkBody(size = 15.sp),
        )
        // The same empty check as the kicker decides between the searching row and the candidate
        // list, so the two always agree.
        if (model.candidates.isEmpty()) {
            // Searching state.
            Row(
                modifier = Modifier
                    .padding(top = 24.dp)
                    .fillMaxWidth()
                    .background(SensorsDarkSurface, RoundedCornerShape(16.dp))
                    .padding(18.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = SensorsGreen,
                )
                Text(
                    text = "Ищем датчики рядом с телефоном...",
                    color = SensorsDarkMuted,
                    style = darkBody(size = 14.sp),
                )
            }
        } else {
            Column(
                modifier = Modifier.padding(top = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each candidate gets both side buttons. Selection is read from the model's
                // leftSerial and rightSerial, so the screen itself holds no selection.
                model.candidates.forEach { candidate ->
                    AssignmentCandidate(candidate, model, callbacks)
                }
            }
        }

        // The activation code is shown from the model and edited through callbacks. It is disabled
        // while a submission is running.
        ActivationInput(
            value = model.activationCode,
            isSubmitting = model.isSubmitting,
            callbacks = callbacks,
            modifier = Modifier.padding(top = 16.dp),
        )
        // The button is enabled only when canSubmit is true and nothing is being submitted. During
        // submission, DarkPrimary keeps the filled style with a spinner instead of the grey
        // disabled look.
        DarkPrimary(
            title = "Подтвердить привязку",
            loading = model.isSubmitting,
            onClick = callbacks::onSubmitAssignment,
            enabled = model.canSubmit && !model.isSubmitting,
            modifier = Modifier.padding(top = 16.dp),
        )
    }
}

/**
 * One candidate block: an amber dot, name and serial, an optional battery percentage, and the two
 * side buttons underneath.
 */
@Composable
private fun AssignmentCandidate(
    model: SensorCandidateModel,
    assignment: SensorsScreenModel.Assignment,
    callbacks: SensorsScreenCallbacks
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SensorsDarkSurface, RoundedCornerShape(16.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(SensorsAmber, RoundedCornerShape(5.dp))
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(model.displayName, color = SensorsDarkText, style = darkBody(16.sp, FontWeight.Medium))
                Text(model.serial, color = SensorsDarkMuted, style = mono(12.sp))
            }
            // The battery percentage is shown only when it is known; a null value omits the text
            // entirely.
            model.batteryPercent?.let {
                Text("$it%", color = SensorsDarkMuted, style = mono(13.sp))
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A button is highlighted when the model's side serial equals this candidate's serial.
            // A tap only reports the serial through onSelectLeft or onSelectRight, and the
            // highlight changes once the model does.
            AssignmentSideButton(
                text = "Это левый",
                selected = assignment.leftSerial == model.serial,
                onClick = { callbacks.onSelectLeft(model.serial) }
            )
            AssignmentSideButton(
                text = "Это правый",
                selected = assignment.rightSerial == model.serial,
                onClick = { callbacks.onSelectRight(model.serial) }
            )
        }
    }
}

/**
 * Declared on RowScope so that weight(1f) is available. The two buttons in the row split its width
 * equally after the 8 dp gap.
 */
@Composable
private fun RowScope.AssignmentSideButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Colours invert when selected: a SensorsDarkText fill with white text, instead of a faint
    // black tint with dark text. Clip comes before background and clickable, so the fill and
    // ripple are both rounded. The 10 dp top padding sets the text position inside the 40 dp
    // height.
    Text(
        text = text,
        style = darkBody(13.5.sp, FontWeight.SemiBold),
        color = if (selected) SensorsDark else SensorsDarkText,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .weight(1f)
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) SensorsDarkText else Color.Black.copy(alpha = 0.07f))
            .clickable(onClick = onClick)
            .padding(top = 10.dp)
    )
}

/**
 * Controlled text field for the activation code, with a paste button. Every change, typed or
 * pasted, goes through onActivationCodeChanged.
 */
@Composable
private fun ActivationInput(
    value: String,
    isSubmitting: Boolean,
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val clipboard = LocalClipboardManager.current
        // The scope is tied to this composable, so a pending scroll job is cancelled if the field
        // leaves composition.
        val scope = androidx.compose.runtime.rememberCoroutineScope()
        val bringIntoViewRequester = androidx.compose.runtime.remember { BringIntoViewRequester() }
        Text(
            text = "АКТИВАЦИЯ ДАТЧИКОВ",
            color = SensorsDarkMuted,
            style = mono(10.sp),
        )
        Text(
            text = "Введите код из комплекта",
            color = SensorsDarkMuted,
            style = darkBody(14.sp),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field is fully controlled. Edits go only to the callback, and they appear on
            // screen only once the model's activationCode changes. If the callback ignores an
            // edit, the shown text stays the same.
            BasicTextField(
                value = value,
                onValueChange = callbacks::onActivationCodeChanged,
                modifier =
                    Modifier
                        .weight(1f)
                        .height(50.dp)
                        .bringIntoViewRequester(bringIntoViewRequester)
                        // Keeps the field visible when it gains focus (e.g. above the keyboard).
                        .onFocusChanged {
                            // Only gaining focus triggers the scroll. The 150 ms wait lets the
                            // layout react to the keyboard inset before bringIntoView works out
                            // where the field must move.
                            if (it.isFocused) {
                                scope.launch {
                                    delay(150)
                                    bringIntoViewRequester.bringIntoView()
                                }
                            }
                        }
                        .background(SensorsDarkSurface, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                enabled = !isSubmitting,
                singleLine = true,
                textStyle = mono(16.sp).copy(color = SensorsDarkText),
                decorationBox = { innerTextField ->
                    if (value.isEmpty()) {
                        // The placeholder is drawn only while the value is empty, so it disappears
                        // on the first accepted character.
                        Text(
                            text = "Код активации",
                            color = SensorsDarkMuted,
                            style = mono(16.sp),
                        )
                    }
                    innerTextField()
                },
            )
            Text(
                text = "Вставить",
                modifier =
                    Modifier
                        .height(50.dp)
                        .clip(RoundedCornerShape(25.dp))
                        .background(SensorsDarkButton)
                        // Pastes the clipboard text as the activation code.
                        .clickable(enabled = !isSubmitting) {
                            // Clipboard text replaces the whole code through the same callback as
                            // typing. If the clipboard holds no text, getText returns null and
                            // nothing happens. Pasting is disabled while a submission runs, just
                            // like the field.
                            clipboard.getText()?.text?.let(callbacks::onActivationCodeChanged)
                        }
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                color = SensorsDarkText,
                textAlign = TextAlign.Center,
                style = darkBody(13.5.sp, FontWeight.SemiBold),
            )
        }
    }
}

/**
 * Bluetooth-off screen built from DarkIssueScreen, with a button to open Android settings and a
 * button to return home.
 */
@Composable
private fun SensorsBluetoothOff(
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier,
) {
    // Method references are remembered per callbacks instance. DarkIssueScreen therefore receives
    // the same lambda objects across recompositions until callbacks changes.
    val onOpenSettings = remember(callbacks) { callbacks::onOpenSystemSettings }
    val onGoHome = remember(callbacks) { callbacks::onGoHome }
    DarkIssueScreen(
        modifier = modifier,
        title = "Bluetooth\nвыключен",
        detail = "Включите Bluetooth в настройках Android, чтобы приложение могло " +
            "связаться с датчиками.",
        primary = "Открыть настройки Android",
        onPrimary = onOpenSettings,
        onHome = onGoHome,
    )
}

/**
 * Permission-denied screen that shows where in Android settings the Bluetooth permission can be
 * changed, with settings and home actions.
 */
@Composable
private fun SensorsPermissionDenied(
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier,
) {
    DarkScreen(modifier = modifier) {
        SensorsKicker("ДАТЧИКИ")
        // This spacer and the one below share the spare height equally. This centres the issue
        // block between the kicker and the buttons. The weights work because this DarkScreen does
        // not scroll, so the column has a finite height to divide.
        Spacer(Modifier.weight(1f))
        IssueDot()
        Text(
            text = "Доступ к Bluetooth\nзапрещён",
            style = darkTitle(28.sp),
            color = SensorsDarkText,
            modifier = Modifier.padding(top = 14.dp),
        )
        Text(
            text = "Нет разрешения на связь с датчиками. Изменить доступ можно " +
                "в настройках Android.",
            style = darkBody(15.sp),
            color = SensorsDarkMuted,
            modifier = Modifier.padding(top = 14.dp),
        )
        Column(
            modifier = Modifier
                .padding(top = 6.dp)
                .fillMaxWidth()
                .background(SensorsDarkSurface, RoundedCornerShape(18.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "ГДЕ ВКЛЮЧИТЬ",
                style = mono(10.sp),
                color = SensorsDarkCaption,
            )
            Text(
                text = "Настройки → Приложения → AiGym → Разрешения",
                style = darkBody(14.5.sp),
                color = SensorsDarkText.copy(alpha = 0.65f),
            )
        }
        Spacer(Modifier.weight(1f))
        // Uses the same onOpenSystemSettings callback as the Bluetooth-off screen; only the button
        // label differs.
        val onOpenAppSettings = remember(callbacks) { callbacks::onOpenSystemSettings }
        DarkPrimary(title = "Открыть настройки AiGym", loading = false, onClick = onOpenAppSettings)
        val onGoHome = remember(callbacks) { callbacks::onGoHome }
        DarkSecondary("На главный экран", onGoHome, Modifier.padding(top = 4.dp))
    }
}

/**
 * Binding-failure screen that offers to identify the sides again or to repeat the binding request.
 */
@Composable
private fun SensorsBindingFailed(
    model: SensorsScreenModel.BindingFailed,
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier,
) {
    DarkScreen(modifier) {
        // "visual only" is replaced with a readable explanation; any other message is shown as is
        val rejected = model.message == "visual only"
        val title = "Не удалось привязать\nдатчики"
        val body = if (rejected) {
            "Сервер отклонил привязку. Запись подходов заблокирована до подтверждения пары."
        } else {
            model.message
        }
        SensorsKicker("ДАТЧИКИ")
        Spacer(Modifier.weight(1f))
        IssueDot()
        Text(
            text = title,
            style = darkTitle(28.sp),
            color = SensorsDarkText,
            modifier = Modifier.padding(top = 14.dp),
        )
        Text(
            text = body,
            style = darkBody(15.sp),
            color = SensorsDarkMuted,
            modifier = Modifier.padding(top = 14.dp),
        )
        Spacer(Modifier.weight(1f))
        // The primary action calls onReidentifySides, and the outlined one calls onRetryBinding;
        // neither shows a loading state.
        DarkPrimary("Определить стороны заново", false, remember(callbacks) { callbacks::onReidentifySides })
        DarkSecondary(
            "Повторить запрос",
            remember(callbacks) { callbacks::onRetryBinding },
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Recording-interrupted screen for a lost sensor. The side comes from model.sideLabel, and the
 * actions continue recording or save the reps as they are.
 */
@Composable
private fun SensorsConnectionLost(
    model: SensorsScreenModel.ConnectionLost,
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier,
) {
    DarkScreen(modifier) {
        SensorsKicker("ЗАПИСЬ ПРЕРВАНА")
        Spacer(Modifier.weight(1f))
        IssueDot()
        // sideLabel is inserted unchanged into the title before the line break.
        Text(
            text = "Связь с датчиком ${model.sideLabel}\nпотеряна",
            style = darkTitle(28.sp),
            color = SensorsDarkText,
            modifier = Modifier.padding(top = 14.dp),
        )
        Text(
            text = "Повторы до обрыва сохранены на телефоне. Проверьте батарею датчика и продолжите или сохраните подход как есть.",
            style = darkBody(15.sp),
            color = SensorsDarkMuted,
            modifier = Modifier.padding(top = 14.dp),
        )
        Spacer(Modifier.weight(1f))
        DarkPrimary("Продолжить запись", false, remember(callbacks) { callbacks::onContinueRecording })
        MutedSecondary(
            "Сохранить повторы как есть",
            remember(callbacks) { callbacks::onSaveRecordingAsIs },
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Common issue layout: kicker, red dot, title, detail text, a primary action and a fixed go-home
 * action. It uses the same weighted spacers as the other issue screens.
 */
@Composable
private fun DarkIssueScreen(
    modifier: Modifier,
    title: String,
    detail: String,
    primary: String,
    onPrimary: () -> Unit,
    onHome: () -> Unit,
) = DarkScreen(modifier) {
    SensorsKicker("ДАТЧИКИ")
    Spacer(Modifier.weight(1f))
    IssueDot()
    Text(title, color = SensorsDarkText, style = darkTitle(28.sp), modifier = Modifier.padding(top = 14.dp))
    Text(detail, color = SensorsDarkMuted, style = darkBody(15.sp), modifier = Modifier.padding(top = 14.dp))
    Spacer(Modifier.weight(1f))
    DarkPrimary(primary, false, onPrimary)
    DarkSecondary("На главный экран", onClick = onHome, modifier = Modifier.padding(top = 4.dp))
}

/**
 * Full-size column used by every screen except Ready and the overlay. It applies the white
 * background and 22 dp side padding, with 16 dp on top and 40 dp at the bottom.
 */
@Composable
private fun DarkScreen(
    modifier: Modifier,
    scroll: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // In the scrolling case the order matters. fillMaxSize sets the viewport, verticalScroll makes
    // the following modifiers apply to the content, and imePadding then adds bottom space equal to
    // the keyboard inset, so the last items can scroll above the keyboard.
    val base = if (scroll) {
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding()
    } else {
        modifier.fillMaxSize()
    }
    // Background and padding come after base. When scrolling, they belong to the scrolled content
    // and move with it.
    Column(
        modifier = base
            .background(SensorsDark)
            .padding(start = 22.dp, top = 16.dp, end = 22.dp, bottom = 40.dp),
        content = content,
    )
}

/**
 * Small caption-coloured monospace label at the top of each dark screen.
 */
@Composable
private fun SensorsKicker(text: String) {
    Text(text, color = SensorsDarkCaption, style = mono(11.sp))
}

/**
 * The 6 dp corner radius on a 12 dp square makes a circle.
 */
@Composable
private fun IssueDot() {
    Box(Modifier.size(12.dp).background(SensorsCritical, RoundedCornerShape(6.dp)))
}

/**
 * Same layout and texts as SensorsConnectionLost, but public and driven by plain parameters, so it
 * can be shown outside the SensorsScreenModel flow. Texts changed in one need the same change in
 * the other for the two to stay alike.
 */
@Composable
fun RecordingConnectionLostScreen(
    sideLabel: String,
    onContinueRecording: () -> Unit,
    onSaveRecordingAsIs: () -> Unit,
    modifier: Modifier = Modifier,
) {
    DarkScreen(modifier = modifier) {
        SensorsKicker("ЗАПИСЬ ПРЕРВАНА")
        Spacer(Modifier.weight(1f))
        IssueDot()
        Text(
            text = "Связь с датчиком $sideLabel\nпотеряна",
            style = darkTitle(28.sp),
            color = SensorsDarkText,
            modifier = Modifier.padding(top = 14.dp),
        )
        Text(
            text = "Повторы до обрыва сохранены на телефоне. Проверьте батарею датчика и продолжите или сохраните подход как есть.",
            style = darkBody(15.sp),
            color = SensorsDarkMuted,
            modifier = Modifier.padding(top = 14.dp),
        )
        Spacer(Modifier.weight(1f))
        DarkPrimary("Продолжить запись", loading = false, onClick = onContinueRecording)
        MutedSecondary(
            "Сохранить повторы как есть",
            onClick = onSaveRecordingAsIs,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Filled pill button that shows a spinner in place of its title while loading.
 */
@Composable
private fun DarkPrimary(
    title: String,
    loading: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // While loading, the filled colours are kept even if enabled is false, so a running action
    // does not turn grey. Clicks are accepted only when enabled is true and loading is false.
    // Example: enabled = false with loading = true gives the dark fill, a white spinner and no
    // click. Enabled = false with loading = false gives the grey fill and muted text.
    val bg = if (enabled || loading) SensorsDarkText else SensorsDarkButton
    val fg = if (enabled || loading) SensorsDark else SensorsDarkMuted
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(bg)
            .clickable(enabled = enabled && !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = SensorsDark,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                title,
                style = darkBody(16.sp, FontWeight.SemiBold),
                color = fg,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The line height equals the font size, so labels get no extra leading. The 0.8 sp letter spacing
 * applies at every size.
 */
private fun mono(size: TextUnit): TextStyle = aiGymTypography.bodyMedium.copy(
    fontSize = size,
    fontWeight = FontWeight.Medium,
    fontFamily = FontFamily.Monospace,
    letterSpacing = 0.8.sp,
    lineHeight = size,
)

/**
 * The line height is the font size plus 3 sp; for example, 28 sp gives 31 sp. This keeps two-line
 * titles tight.
 */
private fun darkTitle(size: TextUnit, weight: FontWeight = FontWeight.SemiBold): TextStyle = aiGymTypography.titleLarge.copy(
    fontSize = size,
    fontWeight = weight,
    lineHeight = (size.value + 3).sp,
)

/**
 * The line height is the font size plus 4 sp; for example, 15 sp gives 19 sp and 14.5 sp gives
 * 18.5 sp.
 */
private fun darkBody(size: TextUnit, weight: FontWeight = FontWeight.Normal): TextStyle = aiGymTypography.bodyMedium.copy(
    fontSize = size,
    fontWeight = weight,
    lineHeight = (size.value + 4).sp,
)

/**
 * Passes its arguments to MutedSecondary unchanged, so both names produce the same outlined
 * button.
 */
@Composable
private fun DarkSecondary(title: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    MutedSecondary(title, onClick, modifier)
}

@Composable
private fun MutedSecondary(title: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The border is drawn with its own rounded shape, and the clip that follows keeps the ripple
    // inside the pill. There is no enabled flag, so these buttons always accept taps.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .border(2.dp, SensorsDarkText, RoundedCornerShape(25.dp))
            .clip(RoundedCornerShape(25.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            color = SensorsDarkText,
            textAlign = TextAlign.Center,
            style = darkBody(15.sp, FontWeight.Medium),
        )
    }
}

/**
 * Green dot and text row. The dot's 5 dp top padding lines it up with the first text line when the
 * text wraps.
 */
@Composable
private fun ExplanationBullet(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .padding(top = 5.dp)
                .size(9.dp)
                .background(SensorsGreen, RoundedCornerShape(5.dp)),
        )
        Text(
            text = text,
            style = darkBody(14.5.sp),
            color = SensorsDarkText.copy(alpha = 0.65f),
        )
    }
}

/**
 * Reuses the assignment layout with an Assignment built from an empty candidate list, so it shows
 * the searching state. All other fields take the defaults of Assignment's constructor.
 */
@Composable
private fun SensorsEmptyAssignment(callbacks: SensorsScreenCallbacks, modifier: Modifier) {
    SensorsAssignment(
        model = SensorsScreenModel.Assignment(candidates = emptyList()),
        callbacks = callbacks,
        modifier = modifier,
    )
}

/**
 * First-run explanation screen. It scrolls, because its content is a fixed stack without weighted
 * spacers.
 */
@Composable
private fun SensorsSetup(callbacks: SensorsScreenCallbacks, modifier: Modifier) {
    DarkScreen(modifier = modifier, scroll = true) {
        Image(
            painter = painterResource(R.drawable.figma_sensor),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(120.dp),
            contentScale = ContentScale.Fit,
        )
        Text(
            text = "Подключите ваши\nдатчики",
            modifier = Modifier.padding(top = 32.dp),
            style = darkTitle(26.sp),
            color = SensorsDarkText,
        )
        Column(
            modifier = Modifier.padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ExplanationBullet("Включите Bluetooth, он нужен только для связи с датчиками")
            ExplanationBullet(
                if (Build.VERSION.SDK_INT >= 31) "Геопозиция и другие данные не запрашиваются"
                else "Для поиска устройств Android может запросить геопозицию",
            )
            ExplanationBullet("Пара запоминается — повторно настраивать не нужно")
        }
        Spacer(Modifier.height(32.dp))
        // The primary button calls onAllowBluetooth and the outlined one calls onLater. Both
        // references are remembered per callbacks instance.
        val connect = remember(callbacks) { callbacks::onAllowBluetooth }
        DarkPrimary("Подключение", false, connect)
        val later = remember(callbacks) { callbacks::onLater }
        DarkSecondary(
            title = "Позже",
            onClick = later,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
