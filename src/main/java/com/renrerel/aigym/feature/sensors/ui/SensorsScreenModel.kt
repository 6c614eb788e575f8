/*
 * Lists every state the sensors screen can be in, from setup and loading, through failure states,
 * to choosing sides and a ready view of both sensors. Because it is sealed, a when over it can
 * cover every case.
 */
package com.renrerel.aigym.feature.sensors.ui

sealed interface SensorsScreenModel {
    data object Setup : SensorsScreenModel

    data object Loading : SensorsScreenModel

    data object PermissionDenied : SensorsScreenModel

    data object BluetoothOff : SensorsScreenModel

    data object EmptyAssignment : SensorsScreenModel

    /**
     * Both serials stay null until a side is chosen. canSubmit is stored as given here, not
     * computed from the other fields.
     */
    data class Assignment(
        val candidates: List<SensorCandidateModel>,
        val leftSerial: String? = null,
        val rightSerial: String? = null,
        val activationCode: String = "",
        val canSubmit: Boolean = false,
        val isSubmitting: Boolean = false,
    ) : SensorsScreenModel

    data class Ready(
        val left: SensorCardModel,
        val right: SensorCardModel,
        val advisories: List<SensorAdvisoryPresentation> = emptyList(),
        val isSwapping: Boolean = false,
        val reassignVisible: Boolean = false,
    ) : SensorsScreenModel

    data class ConnectionLost(val sideLabel: String) : SensorsScreenModel

    data class BindingFailed(val message: String) : SensorsScreenModel
}
