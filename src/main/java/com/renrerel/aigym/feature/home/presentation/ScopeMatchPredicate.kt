/*
 * Builds a suspend predicate that is true only for measurement states whose scope equals the
 * expected one.
 */
package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementState

internal fun scopeMatchPredicate(expected: MeasurementScope): suspend (MeasurementState) -> Boolean =
    { it.scope == expected }
