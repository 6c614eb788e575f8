/*
 * One shared composable lambda that draws the retry label text and is held in a single object
 * instance.
 */
package com.renrerel.aigym.feature.history.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label content of the retry TextButton.
internal object ComposableSingletonsWorkoutDetailRouteHostKt {
    val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }
}
