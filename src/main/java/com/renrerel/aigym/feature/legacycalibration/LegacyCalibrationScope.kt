/*
 * Wraps a ProgramScope and exposes its athlete ID and generation.
 */
package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.feature.program.ProgramScope

internal data class LegacyCalibrationScope(
    val programScope: ProgramScope
) {
    /**
     * Computed on each read, so these always follow programScope.
     */
    val athleteId: String get() = programScope.athleteId
    val generation: Long get() = programScope.generation
}
