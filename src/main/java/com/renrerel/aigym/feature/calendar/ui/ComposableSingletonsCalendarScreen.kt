package com.renrerel.aigym.feature.calendar.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Отступ внутри сетки.
internal val spacerLambda: @Composable LazyGridItemScope.(Int) -> Unit = {
    Spacer(
        Modifier.height(
            50.dp
        )
    )
}
