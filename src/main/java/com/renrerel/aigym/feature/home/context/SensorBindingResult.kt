/*
 * Models a binding lookup outcome: either no binding, or a bound kit carrying its decoded read.
 */
package com.renrerel.aigym.feature.home.context

sealed interface SensorBindingResult {
    data object NotBound : SensorBindingResult
    data class Bound(val binding: SensorBindingRead) : SensorBindingResult
}
