package com.renrerel.aigym.feature.freeset.ui

/**
 * Demo states of the free set and warm-up screens, drawn by FreeWarmupVisualScreen.
 */
enum class FreeWarmupVisualState {
    FREE_PREPARATION,
    FREE_122_5,
    WARMUP_FULL,
}
