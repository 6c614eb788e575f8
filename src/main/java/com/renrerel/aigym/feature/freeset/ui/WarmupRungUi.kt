/*
 * Holds the display data for one warmup rung, including its load and plates per side.
 */
package com.renrerel.aigym.feature.freeset.ui

data class WarmupRungUi(
    val id: String,
    val loadKg: Double,
    val title: String,
    val reason: String,
    val platesPerSide: Int,
)
