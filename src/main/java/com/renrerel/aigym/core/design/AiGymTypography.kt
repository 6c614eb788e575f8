/*
 * Defines the app's text styles: two bundled font families, a Material Typography that restyles
 * five roles with Inter, and two standalone Fira Sans Condensed styles. Every style sets letter
 * spacing to zero and turns off Android's extra font padding, so the line height alone sets each
 * line's vertical size.
 */
package com.renrerel.aigym.core.design

import androidx.compose.material3.Typography
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.R

/**
 * Each weight maps to exactly one font resource. With Async loading, text can first draw in a
 * fallback font and then switch once the file is ready.
 */
private val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal, loadingStrategy = FontLoadingStrategy.Async),
    Font(R.font.inter_medium, FontWeight.Medium, loadingStrategy = FontLoadingStrategy.Async),
    Font(R.font.inter_semibold, FontWeight.SemiBold, loadingStrategy = FontLoadingStrategy.Async),
    Font(R.font.inter_bold, FontWeight.Bold, loadingStrategy = FontLoadingStrategy.Async),
)

/**
 * Only Medium and Bold are bundled, which are the two weights the metric styles below request.
 */
private val FiraSansCondensed = FontFamily(
    Font(R.font.fira_sans_condensed_medium, FontWeight.Medium, loadingStrategy = FontLoadingStrategy.Async),
    Font(R.font.fira_sans_condensed_bold, FontWeight.Bold, loadingStrategy = FontLoadingStrategy.Async),
)

/**
 * This starts from Material's default Typography and replaces only five roles, so every other role
 * keeps the default font and sizes. ActionButton further copies titleLarge down to 18sp bold.
 */
val aiGymTypography = Typography().let { base ->
    base.copy(
        headlineLarge = base.headlineLarge.copy(
            fontWeight = FontWeight.Bold,
            fontSize = 30.sp,
            fontFamily = Inter,
            letterSpacing = 0.sp,
            lineHeight = 36.sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
        titleLarge = base.titleLarge.copy(
            fontWeight = FontWeight.SemiBold,
            fontSize = 22.sp,
            fontFamily = Inter,
            letterSpacing = 0.sp,
            lineHeight = 26.sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
        titleMedium = base.titleMedium.copy(
            fontWeight = FontWeight.SemiBold,
            fontSize = 17.sp,
            fontFamily = Inter,
            letterSpacing = 0.sp,
            lineHeight = 22.sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
        bodyLarge = base.bodyLarge.copy(
            fontSize = 17.sp,
            fontFamily = Inter,
            letterSpacing = 0.sp,
            lineHeight = 23.sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
        bodyMedium = base.bodyMedium.copy(
            fontSize = 14.sp,
            fontFamily = Inter,
            letterSpacing = 0.sp,
            lineHeight = 20.sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}

/**
 * This style stands outside the Typography object, so callers pass it directly as a style instead
 * of reading it through MaterialTheme.
 */
val aiGymMetric24 = TextStyle(
    fontSize = 24.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = FiraSansCondensed,
    letterSpacing = 0.sp,
    lineHeight = 28.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * Line height equals the font size here, so a 30sp glyph gets a 30sp line with no extra leading
 * between lines.
 */
val aiGymMetric30Bold = TextStyle(
    fontSize = 30.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = FiraSansCondensed,
    letterSpacing = 0.sp,
    lineHeight = 30.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)
