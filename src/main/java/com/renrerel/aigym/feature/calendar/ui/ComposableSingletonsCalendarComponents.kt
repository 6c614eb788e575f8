/*
 * Keeps two composable lambdas as top-level values. One is a legend that shows four LegendItem
 * entries, each a percentage label paired with a CalendarIntensity level, and it runs inside a
 * FlowRow. The other is a fixed placeholder cell for lazy grid items.
 */
package com.renrerel.aigym.feature.calendar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrerel.aigym.feature.calendar.CalendarIntensity

// Легенда уровней CalendarIntensity.
internal val intensityLegend: @Composable FlowRowScope.() -> Unit = {
    LegendItem("ниже 60%", CalendarIntensity.LOW)
    LegendItem("60–79%", CalendarIntensity.MEDIUM)
    LegendItem("от 80%", CalendarIntensity.HIGH)
    LegendItem("нет оценки", CalendarIntensity.UNKNOWN)
}

/**
 * The Int item index is ignored, so every cell drawn by this lambda is the same 9 dp square with 2
 * dp corners.
 */
internal val emptyDayCell: @Composable LazyGridItemScope.(Int) -> Unit = {
    // Пустая ячейка-заполнитель сетки.
    Box(Modifier.size(9.dp).background(Surface, RoundedCornerShape(2.dp)))
}
