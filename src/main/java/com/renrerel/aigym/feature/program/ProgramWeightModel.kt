/*
 * Holds the state of a weight choice for one session execution and prescription, with an optional
 * recommendation, the current mode and kilogram values.
 */
package com.renrerel.aigym.feature.program

import java.math.BigDecimal

data class ProgramWeightModel(
    val execution: SoloVbtSessionExecutionRead,
    val prescription: SoloVbtWorkPrescriptionRead,
    val recommendation: SoloWeightRecommendationRead?,
    val recommendationMode: ProgramWeightRecommendationMode,
    val mode: ProgramWeightMode,
    val selectedKg: BigDecimal?,
    val manualDraftKg: BigDecimal?,
    val barMassKg: BigDecimal? = null,
    val usesEquipmentProfile: Boolean = false,
) {
    /**
     * Depends only on selectedKg, so a manualDraftKg value alone does not enable confirmation.
     */
    val canConfirm: Boolean
        get() = selectedKg != null
}
