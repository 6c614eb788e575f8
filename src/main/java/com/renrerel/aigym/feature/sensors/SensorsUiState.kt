/*
 * Immutable snapshot the store publishes: scope, owned kits, selection, binding, lease and its
 * provenance, plus pending, error and refresh-required flags.
 */
package com.renrerel.aigym.feature.sensors

data class SensorsUiState(
    val scope: SensorsScope? = null,
    val kits: List<SensorKit> = emptyList(),
    val selectedKitId: String? = null,
    val binding: SensorsBindingState = SensorsBindingState.NotBound,
    val lease: BindingLease? = null,
    val provenance: SensorBindingProvenance? = null,
    val pending: Boolean = false,
    val error: SensorsError? = null,
    val refreshRequired: Boolean = false,
) {
    /**
     * True only with a lease, a known provenance and nothing pending. Mutations clear provenance,
     * so capture waits for a refresh or cache restore.
     */
    val captureEligible: Boolean
        get() = lease != null && provenance != null && !pending
}
