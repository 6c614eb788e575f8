/*
 * Pairs a measurement set read with an integer ordinal carried alongside it.
 */
package com.renrerel.aigym.feature.measurement.ui

import com.renrerel.aigym.feature.measurement.MeasurementSetRead

internal data class NumberedSet(
    val ordinal: Int,
    val set: MeasurementSetRead,
)
