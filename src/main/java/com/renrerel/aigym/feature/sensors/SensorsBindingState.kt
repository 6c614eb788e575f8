package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.feature.home.context.SensorBindingRead

/**
 * State of the user's sensor-kit binding.
 *
 * - [Loading]: the binding is still being loaded.
 * - [NotBound]: the user has no bound kit.
 * - [Bound]: the user has a binding, carried in [Bound.value].
 * - [Error]: loading failed. Carries a structured [SensorsError].
 */
sealed interface SensorsBindingState {
    /**
     * Data objects give value-based equality and readable toString for state comparisons.
     */
    data object Loading : SensorsBindingState
    data object NotBound : SensorsBindingState
    data class Bound(val value: SensorBindingRead) : SensorsBindingState
    data class Error(val kind: SensorsError) : SensorsBindingState
}
