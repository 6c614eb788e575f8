/*
 * Two actions on a program weight target: load it, or override its load with a request that may be
 * absent.
 */
package com.renrerel.aigym.feature.program

sealed interface ProgramWeightIntent {
    data class Load(
        val target: ProgramWeightTarget,
    ) : ProgramWeightIntent

    data class Override(
        val target: ProgramWeightTarget,
        val request: SoloVbtPrescriptionLoadOverrideCreate? = null,
    ) : ProgramWeightIntent
}
