/*
 * Draws the two full-screen states shown while a saved session is restored: a loading view with a
 * fixed partial ring and two captions, and an unavailable view with a retry button and a
 * login-again action. Both screens use the private colors at the end of the file and the same side
 * and bottom padding. Each screen has a test tag so UI tests can tell which state is showing. The
 * unavailable screen holds no state: the caller supplies its callbacks and the isRetrying flag.
 */
package com.renrerel.aigym.feature.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.ActionButton

@Composable
fun SessionRestoreLoadingScreen(modifier: Modifier = Modifier) {
    // The top padding is 0 and the bottom is 40dp, so the centered content sits 20dp above the
    // true middle of the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(RestoreBackground)
            .padding(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 40.dp)
            .testTag("auth.session_restore.loading"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RestoreProgressArc()
        Spacer(Modifier.height(20.dp))
        Text(
            "Восстанавливаем вход",
            color = RestoreText,
            style = TextStyle(fontFamily = FontFamily.Default, fontSize = 19.sp, fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(20.dp))
        Text(
            "Проверяем сохранённую сессию",
            color = RestoreText.copy(alpha = 0.60f),
            style = TextStyle(fontFamily = FontFamily.Default, fontSize = 14.sp),
        )
    }
}

@Composable
fun SessionRestoreUnavailableScreen(
    retry: () -> Unit,
    loginAgain: () -> Unit,
    isRetrying: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(RestoreBackground)
            .padding(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 40.dp)
            .testTag("auth.session_restore.unavailable"),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // With SpaceBetween and three children, this 1dp spacer takes the top slot. That puts the
        // message block in the middle and the actions at the bottom, instead of the message block
        // starting at the top.
        Spacer(Modifier.height(1.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // RoundedCornerShape(50) rounds each corner by 50 percent of the shortest side, which
            // turns the 12dp square into a circle.
            Box(
                Modifier
                    .size(12.dp)
                    .clip(RoundedCornerShape(50))
                    .background(RestoreCritical),
            )
            // The explicit newline fixes where the heading wraps. The negative letter spacing and
            // 31sp line height keep the two lines compact at 28sp.
            Text(
                "Сервер временно\nнедоступен",
                color = RestoreText,
                style = TextStyle(
                    fontFamily = FontFamily.Default,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.56).sp,
                    lineHeight = 31.sp,
                ),
            )
            Text(
                "Вход сохранён на устройстве. Попробуйте ещё раз — данные не потеряны.",
                color = RestoreText.copy(alpha = 0.60f),
                style = TextStyle(fontFamily = FontFamily.Default, fontSize = 15.sp, lineHeight = 19.sp),
            )
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // isRetrying is passed through as the button's loading flag. The retry callback is
            // passed unchanged in both states.
            RestorePrimaryAction(
                title = "Повторить",
                isLoading = isRetrying,
                onClick = retry,
                modifier = Modifier.testTag("auth.session_restore.retry"),
            )
            RestoreSecondaryAction(
                title = "Войти заново",
                onClick = loginAgain,
                modifier = Modifier.testTag("auth.session_restore.login_again"),
            )
        }
    }
}

@Composable
private fun RestoreProgressArc() {
    // Compose measures angles clockwise from 3 o'clock. Starting at -90 degrees (12 o'clock) and
    // sweeping 270 degrees ends the arc at 9 o'clock, which leaves the top-left quarter open.
    // Nothing animates the arc, so it is drawn once as a static shape.
    Canvas(modifier = Modifier.size(52.dp)) {
        drawArc(
            color = RestoreText,
            startAngle = -90f,
            sweepAngle = 270f,
            useCenter = false,
            style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
        )
    }
}

@Composable
private fun RestorePrimaryAction(
    title: String,
    isLoading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // This is a thin wrapper that renames isLoading to ActionButton's loading parameter and
    // forwards everything else.
    ActionButton(
        title = title,
        onClick = onClick,
        modifier = modifier,
        loading = isLoading,
    )
}

@Composable
private fun RestoreSecondaryAction(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The fixed 44dp height gives the text-only action a touch target taller than its 15sp label.
    // contentDescription repeats the title so accessibility services announce the action by name.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable(onClick = onClick)
            .semantics { contentDescription = title },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            color = RestoreText.copy(alpha = 0.48f),
            style = TextStyle(fontFamily = FontFamily.Default, fontSize = 15.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Secondary text colors are derived from RestoreText by lowering alpha: 0.60 for captions and 0.48
 * for the login-again label.
 */
private val RestoreBackground = Color(0xFF0A0A0B)
private val RestoreText = Color(0xFFF4F3F1)
private val RestoreCritical = Color(0xFFF2603E)
