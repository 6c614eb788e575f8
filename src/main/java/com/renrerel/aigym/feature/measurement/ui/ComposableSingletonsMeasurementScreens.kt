/*
 * Holds two reusable ColumnScope content lambdas for the measurement screens: one shows a loading
 * state via Loading(true), the other a fixed placeholder message.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renrerel.aigym.feature.measurement.ui.MeasurementVisualStyle.secondary

// Static content lambdas used by the measurement screens.

internal val loadingIndicator: @Composable ColumnScope.() -> Unit = {
    Loading(true)
}

/**
 * The placeholder is drawn in body(17) style with the secondary color, and every caller shares
 * this single lambda instance.
 */
internal val cardPlaceholder: @Composable ColumnScope.() -> Unit = {
    Text(
        "Здесь появятся ваши тренировки и записанные подходы.",
        style = body(17),
        color = secondary,
    )
}
