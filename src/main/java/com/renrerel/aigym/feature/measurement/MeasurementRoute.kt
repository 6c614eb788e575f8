/*
 * Sealed set of measurement screen destinations; only Result carries data, the id of the set to
 * show.
 */
package com.renrerel.aigym.feature.measurement

sealed interface MeasurementRoute {
    data object List : MeasurementRoute
    data object Weight : MeasurementRoute
    data object Preparation : MeasurementRoute
    data object Session : MeasurementRoute
    data object Summary : MeasurementRoute
    data class Result(val setId: String) : MeasurementRoute
}
