/*
 * Draws a full-screen status view for a direct calibration capture, choosing the layout from
 * ui.kind. SAVING and RECOVERING show a centered spinner with a caption, while PENDING, ERROR and
 * TERMINAL show a message layout with a top label, a colored dot, a title, detail text and up to
 * two actions. Each text comes from the matching ui field and falls back to a built-in default
 * when that field is null. Text styles are built from aiGymTypography.bodyLarge by two small
 * helpers at the end.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.BackChevron
import com.renrerel.aigym.core.design.aiGymTypography

private val DirectCaptureBackground = Color(0xFF0A0A0B)
private val DirectCaptureText = Color(0xFFF4F3F1)
/**
 * Derived from DirectCaptureText at 60% alpha, so the secondary text keeps the primary hue; the
 * message label below uses the same base at 48% alpha instead.
 */
private val DirectCaptureTextSecondary = DirectCaptureText.copy(alpha = 0.60f)
private val DirectCaptureGreen = Color(0xFF6BE39A)
private val DirectCaptureAmber = Color(0xFFF2B23E)
private val DirectCaptureCritical = Color(0xFFF2603E)

@Composable
fun DirectCalibrationCaptureStatusScreen(
    ui: DirectCalibrationCaptureStatusUi,
    onPrimaryAction: (() -> Unit)? = null,
    onSecondaryAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // In the PENDING branch both button titles have defaults, so a button is missing there only
    // when its callback is null, because the message layout draws an action only when it has both
    // a title and a callback.
    when (ui.kind) {
        DirectCalibrationCaptureStatusKind.SAVING ->
            DirectCalibrationCaptureLoading(ui.detail ?: "Сохраняем подход...", modifier)

        DirectCalibrationCaptureStatusKind.RECOVERING ->
            DirectCalibrationCaptureLoading(ui.detail ?: "Восстанавливаем подход...", modifier)

        DirectCalibrationCaptureStatusKind.PENDING ->
            DirectCalibrationCaptureMessage(
                label = "ОТПРАВКА",
                marker = DirectCaptureAmber,
                title = "Подход сохранён\nна телефоне",
                detail = ui.detail ?: "Нет связи с сервером. Запись не потеряна — отправим её с тем же идентификатором, когда появится сеть.",
                primaryTitle = ui.primaryTitle ?: "Повторить отправку",
                secondaryTitle = ui.secondaryTitle ?: "К плану тренировки",
                onPrimary = onPrimaryAction,
                onSecondary = onSecondaryAction,
                modifier = modifier,
            )

        // ERROR and TERMINAL share one layout. The primary title defaults to "Повторить" only when
        // onPrimaryAction is given, and the secondary title has no default, so with no
        // ui.secondaryTitle no secondary action appears.
        DirectCalibrationCaptureStatusKind.ERROR,
        DirectCalibrationCaptureStatusKind.TERMINAL ->
            DirectCalibrationCaptureMessage(
                label = "ОШИБКА",
                marker = DirectCaptureCritical,
                title = "Что-то пошло не так",
                detail = ui.detail ?: "Не удалось сохранить состояние подхода. Повторите действие позже.",
                primaryTitle = ui.primaryTitle ?: if (onPrimaryAction != null) "Повторить" else null,
                secondaryTitle = ui.secondaryTitle,
                onPrimary = onPrimaryAction,
                onSecondary = onSecondaryAction,
                modifier = modifier,
            )
    }
}

/**
 * Fills the whole area with the background and centers a 24.dp spinner above the caption, 16.dp
 * apart.
 */
@Composable
private fun DirectCalibrationCaptureLoading(
    text: String,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(DirectCaptureBackground),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = DirectCaptureGreen,
                strokeWidth = 2.dp,
            )
            Text(
                text = text,
                style = directCaptureText(size = 14.sp),
                color = DirectCaptureTextSecondary,
            )
        }
    }
}

/**
 * Places the label at the top, the dot, title and detail in the middle, and the actions at the
 * bottom, with 22.dp side padding and 40.dp bottom padding.
 */
@Composable
private fun DirectCalibrationCaptureMessage(
    label: String,
    marker: Color,
    title: String,
    detail: String,
    primaryTitle: String?,
    secondaryTitle: String?,
    onPrimary: (() -> Unit)?,
    onSecondary: (() -> Unit)?,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(DirectCaptureBackground)
            .padding(start = 22.dp, end = 22.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(top = 16.dp),
            style = directCaptureMono(size = 11.sp, weight = FontWeight.Medium, tracking = 0.8.sp),
            color = DirectCaptureText.copy(alpha = 0.48f),
        )
        // This spacer and the one after the middle group both have weight 1f, so they split the
        // leftover height equally and keep the dot, title and detail vertically centered between
        // the label and the actions.
        Spacer(Modifier.weight(1f))
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(marker),
            )
            Text(
                text = title,
                style = directCaptureText(
                    size = 28.sp,
                    weight = FontWeight.SemiBold,
                    lineHeight = 33.sp,
                    tracking = (-0.56).sp,
                ),
                color = DirectCaptureText,
            )
            Text(
                text = detail,
                style = directCaptureText(size = 15.sp, lineHeight = 20.sp),
                color = DirectCaptureTextSecondary,
            )
        }
        Spacer(Modifier.weight(1f))
        // Both the title and the callback must be non-null. A title without a callback, or a
        // callback without a title, draws nothing.
        if (primaryTitle != null && onPrimary != null) {
            // The choice of widget depends on the title text. A title that starts with "Вернуться"
            // is drawn as a BackChevron, and any other title is drawn as a filled ActionButton.
            if (primaryTitle.startsWith("Вернуться")) {
                BackChevron(
                    label = primaryTitle,
                    color = DirectCaptureText,
                    onClick = onPrimary,
                )
            } else {
                DirectCalibrationCapturePrimaryAction(primaryTitle, onPrimary)
            }
        }
        if (secondaryTitle != null && onSecondary != null) {
            // Uses the same condition as the primary block, so the 4.dp gap appears only when a
            // primary action was actually drawn above.
            if (primaryTitle != null && onPrimary != null) Spacer(Modifier.height(4.dp))
            // Titles that start with "К плану", including the PENDING default, or with "Вернуться"
            // become a BackChevron. Any other secondary title is drawn as an outlined button.
            if (secondaryTitle.startsWith("К плану") || secondaryTitle.startsWith("Вернуться")) {
                BackChevron(
                    label = secondaryTitle,
                    color = DirectCaptureText,
                    onClick = onSecondary,
                )
            } else {
                DirectCalibrationCaptureSecondaryAction(secondaryTitle, onSecondary)
            }
        }
    }
}

/**
 * The test tag lets UI tests find the primary action when it is drawn as a button. A BackChevron
 * primary action gets no tag.
 */
@Composable
private fun DirectCalibrationCapturePrimaryAction(
    title: String,
    onClick: () -> Unit,
) {
    ActionButton(
        title = title,
        onClick = onClick,
        modifier = Modifier.testTag("direct_calibration.status.primary"),
    )
}

/**
 * Passes a white background with a 25.dp rounded shape and outline = true to ActionButton, tagged
 * for tests like the primary action.
 */
@Composable
private fun DirectCalibrationCaptureSecondaryAction(
    title: String,
    onClick: () -> Unit,
) {
    ActionButton(
        title = title,
        onClick = onClick,
        modifier = Modifier
            .background(Color.White, RoundedCornerShape(25.dp))
            .testTag("direct_calibration.status.secondary"),
        outline = true,
    )
}

/**
 * lineHeight defaults to size, so a call such as directCaptureText(size = 14.sp) gets a 14.sp line
 * height. Tracking defaults to 0.sp.
 */
private fun directCaptureText(
    size: TextUnit,
    weight: FontWeight = FontWeight.Normal,
    lineHeight: TextUnit = size,
    tracking: TextUnit = 0.sp,
): TextStyle = aiGymTypography.bodyLarge.copy(
    fontSize = size,
    fontWeight = weight,
    lineHeight = lineHeight,
    letterSpacing = tracking,
)

/**
 * Builds the base style first and then replaces only the font family with Monospace. Because
 * lineHeight is not passed, it equals size, which gives 11.sp for the label above.
 */
private fun directCaptureMono(
    size: TextUnit,
    weight: FontWeight,
    tracking: TextUnit = 0.sp,
): TextStyle = directCaptureText(
    size = size,
    weight = weight,
    tracking = tracking,
).copy(fontFamily = FontFamily.Monospace)
