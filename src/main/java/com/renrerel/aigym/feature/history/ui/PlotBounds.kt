/*
 * Holds the lower and upper limits of a plotted range, with span as their difference.
 */
package com.renrerel.aigym.feature.history.ui

internal data class PlotBounds(val lower: Float, val upper: Float) {
    val span: Float get() = upper - lower
}
