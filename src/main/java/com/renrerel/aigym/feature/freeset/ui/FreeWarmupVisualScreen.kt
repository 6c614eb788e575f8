package com.renrerel.aigym.feature.freeset.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Demo free set and warm-up screens with fixed values: both sensors connected, a 20 kg bar and
 * 2.5 kg steps. Only back does anything; weights, starts and records are ignored.
 */
@Composable
fun FreeWarmupVisualScreen(
    visualState: FreeWarmupVisualState,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BackHandler(onBack = onBack)
    when (visualState) {
        FreeWarmupVisualState.FREE_PREPARATION -> FreeSetPreparationScreen(
            weightKg = 60.0,
            isQuickSet = true,
            ordinal = 1,
            exerciseTitle = "Жим лёжа",
            leftConnected = true,
            rightConnected = true,
            minWeightKg = 20.0,
            maxWeightKg = 300.0,
            stepKg = 2.5,
            onWeightChanged = {},
            onStartRecording = {},
            onClose = onBack,
            modifier = modifier,
        )
        FreeWarmupVisualState.FREE_122_5 -> FreeSetPreparationScreen(
            weightKg = 122.5,
            isQuickSet = false,
            ordinal = 1,
            exerciseTitle = "Жим лёжа",
            leftConnected = true,
            rightConnected = true,
            minWeightKg = 20.0,
            maxWeightKg = 300.0,
            stepKg = 2.5,
            onWeightChanged = {},
            onStartRecording = {},
            onClose = onBack,
            modifier = modifier,
        )
        // The ladder WarmupLadder.propose builds for 122.5 kg with a 20 kg bar and standard plates.
        FreeWarmupVisualState.WARMUP_FULL -> WarmupLadderScreen(
            assignedLoadKg = 122.5,
            barMassKg = 20.0,
            rungs = listOf(
                WarmupRungUi("100", 20.0, "${freeKg(20.0)} кг", "Только гриф", 0),
                WarmupRungUi("101", 50.0, "${freeKg(50.0)} кг", "Разминка", 1),
                WarmupRungUi("102", 70.0, "${freeKg(70.0)} кг", "Подводящий подход", 1),
            ),
            onRecord = {},
            onSkip = onBack,
            onBack = onBack,
            modifier = modifier,
        )
    }
}
