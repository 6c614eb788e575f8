/*
 * Links a program scope to a direct calibration run and a plate step. Construction throws
 * IllegalArgumentException unless the step is valid and the run is present and completed.
 */
package com.renrerel.aigym.feature.programcreation

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationRead
import com.renrerel.aigym.feature.directcalibration.requirePersisted
import com.renrerel.aigym.feature.program.ProgramScope
import java.math.BigDecimal

data class ProgramCreationScope(
    val programScope: ProgramScope,
    val completedDirectRun: DirectCalibrationRead?,
    val plateStepKg: BigDecimal = BigDecimal("2.5"),
) {
    init {
        requireDecimal(plateStepKg, BigDecimal("100"))
        // The property is nullable, but null still fails construction.
        val run = requireNotNull(completedDirectRun)
        // The run returned by requirePersisted must have the state COMPLETED.
        require(run.requirePersisted().state == "COMPLETED")
    }
}
