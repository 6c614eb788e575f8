/*
 * Pairs a rep number with one measured value.
 */
package com.renrerel.aigym.feature.history.ui

internal data class BenchPoint(val repNumber: Int, val value: Float)
