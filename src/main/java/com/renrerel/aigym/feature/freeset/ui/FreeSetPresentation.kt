/*
 * Turns free-weight numbers and plate counts into display text and builds the screen's text
 * styles. The monospace style is derived from the Inter-based one.
 */
package com.renrerel.aigym.feature.freeset.ui

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography

import java.util.Locale

/**
 * Clamps first, then rounds to one decimal, so 7.46 with a 0..5 range gives 5.0.
 */
fun clampFreeWeight(
    value: Double,
    minKg: Double,
    maxKg: Double,
): Double = kotlin.math.round(value.coerceIn(minKg, maxKg) * 10.0) / 10.0

fun freeKg(value: Double): String {
    val rounded = kotlin.math.round(value * 10.0) / 10.0
    // A whole result drops the decimal (2.96 gives "3"), otherwise one digit is kept (2.46 gives
    // "2.5"). Locale.US keeps the dot separator.
    return if (rounded % 1.0 == 0.0) rounded.toInt().toString() else "%.1f".format(Locale.US, rounded)
}

// Russian plural forms: 11..14 always take the genitive plural.
fun plateCopy(plates: Int): String = when {
    plates == 0 -> "Без блинов"
    // Checked before the last-digit rules, so 111 and 12 get "блинов".
    plates % 100 in 11..14 -> "$plates блинов на сторону"
    plates % 10 == 1 -> "$plates блин на сторону"
    plates % 10 in 2..4 -> "$plates блина на сторону"
    else -> "$plates блинов на сторону"
}

/**
 * Line height defaults to the font size, and font padding is turned off.
 */
fun freeInter(
    size: Int,
    weight: FontWeight,
    lineHeight: Int = size,
    letterSpacing: Double = 0.0,
): TextStyle = aiGymTypography.bodyLarge.copy(
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    fontWeight = weight,
    letterSpacing = letterSpacing.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * Keeps every freeInter setting and changes only the font family.
 */
fun freeMono(
    size: Int,
    weight: FontWeight,
    lineHeight: Int = size,
    letterSpacing: Double = 0.0,
): TextStyle = freeInter(size, weight, lineHeight, letterSpacing).copy(fontFamily = FontFamily.Monospace)
