/*
 * Draws the top bar of a settings screen. It is either a fixed compact bar or, in large-title
 * mode, a bar that collapses as the content scrolls. The caller passes the scroll offset in
 * pixels, which becomes a 0..1 progress value. As progress rises, the bar's height shrinks, the
 * big bottom-left title fades out and the one-line compact title fades in. The style chooses light
 * colors with a back chevron or dark colors with a bordered button, and both controls call
 * onClose.
 */
package com.renrerel.aigym.feature.settings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography

private val NavigationBarHeight = 64.dp
/**
 * Extra height on top of the compact bar in large-title mode, and also the scroll distance over
 * which that extra height collapses.
 */
private val LargeTitleExtension = 66.dp
private val DoneShape = RoundedCornerShape(22.dp)

@Composable
internal fun SettingsNavigationHeader(
    title: String,
    onClose: () -> Unit,
    largeTitle: Boolean,
    compactTitleCentered: Boolean,
    doneFontWeight: FontWeight,
    scrollOffsetPx: Int = 0,
    style: SettingsNavigationHeaderStyle = SettingsNavigationHeaderStyle.DarkDone,
) {
    // Only LightBack gives the white bar and back chevron, and every other style value falls
    // through to the dark look with the Done button.
    val lightNavigation = style == SettingsNavigationHeaderStyle.LightBack
    val navigationBackground = if (lightNavigation) Color.White else SettingsDark.background
    val navigationForeground = if (lightNavigation) Color(0xFF212325) else SettingsDark.text
    // Example at density 2: the extension is 132px, so a 66px offset gives 0.5, negative offsets
    // clamp to 0 and offsets past 132px clamp to 1; without a large title, progress is fixed at 1
    // so the compact title shows fully.
    val titleProgress = if (largeTitle) {
        val density = LocalDensity.current
        val extensionPx = with(density) { LargeTitleExtension.roundToPx() }
        (scrollOffsetPx.toFloat() / extensionPx).coerceIn(0f, 1f)
    } else {
        1f
    }
    // At progress 0.5 the height is 64 + 66 × 0.5 = 97dp, and at progress 1 it settles at the
    // compact 64dp.
    val height = if (largeTitle) NavigationBarHeight + LargeTitleExtension * (1f - titleProgress) else NavigationBarHeight

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(navigationBackground)
            .clipToBounds()
            // Swallows pointer events so they don't reach content behind the header.
            .pointerInput(Unit) {
                // The loop has no exit, and the coroutine runs until the modifier leaves
                // composition; the Unit key means it is never restarted.
                awaitPointerEventScope {
                    while (true) awaitPointerEvent()
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Anchored to the bottom, the large title slides up as the height shrinks, and
        // clipToBounds cuts off any part that falls outside the bar.
        if (largeTitle) {
            Text(
                text = title,
                style = aiGymTypography.headlineLarge.copy(
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                ),
                color = navigationForeground,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, bottom = 16.dp)
                    .alpha(1f - titleProgress),
            )
        }

        // With centering, 94dp on each side keeps the text symmetric; otherwise the 112dp end
        // inset clears the dark Done pill, which spans 86dp plus its 16dp margin.
        Text(
            text = title,
            style = aiGymTypography.titleMedium.copy(
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            ),
            color = navigationForeground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = if (compactTitleCentered) TextAlign.Center else TextAlign.Start,
            modifier = Modifier
                .align(if (compactTitleCentered) Alignment.TopCenter else Alignment.TopStart)
                .fillMaxWidth()
                .padding(
                    start = if (compactTitleCentered) 94.dp else 16.dp,
                    top = 27.dp,
                    end = if (compactTitleCentered) 94.dp else 112.dp,
                )
                .alpha(if (largeTitle) titleProgress else 1f),
        )

        // Because clickable comes after the padding, the tappable area is the inner 44×46dp region
        // of the 64×52dp box.
        if (lightNavigation) {
            Text(
                text = "‹",
                style = aiGymTypography.titleLarge.copy(
                    fontSize = 32.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                color = navigationForeground,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .width(64.dp)
                    .height(52.dp)
                    .padding(start = 20.dp, top = 6.dp)
                    .clickable(onClick = onClose),
            )
        } else {
            // The clickable follows the border and background, so the whole 86×44dp pill responds,
            // inset 16dp from the top-right corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 16.dp, end = 16.dp)
                    .width(86.dp)
                    .height(44.dp)
                    .border(1.dp, Color(0xFF49494F), DoneShape)
                    .background(Color(0xFF202024), DoneShape)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                // Only the weight comes from the caller, while the color stays the dark text color
                // since this branch runs only in the dark style.
                Text(
                    text = "Готово",
                    style = aiGymTypography.bodyLarge.copy(
                        fontSize = 17.sp,
                        fontWeight = doneFontWeight,
                    ),
                    color = SettingsDark.text,
                )
            }
        }
    }
}
