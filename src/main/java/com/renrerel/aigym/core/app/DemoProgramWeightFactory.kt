/*
 * Sends each `ProgramScope` to `composition.demoProgram`, the same call the general and completion
 * factories make, under its own type.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.feature.program.DemoProgramBoundary
import com.renrerel.aigym.feature.program.ProgramScope

/** Per-scope demo program boundary for weight recommendations. */
internal class DemoProgramWeightFactory(private val composition: AppComposition) :
    (ProgramScope) -> DemoProgramBoundary {
    override fun invoke(scope: ProgramScope): DemoProgramBoundary = composition.demoProgram(scope)
}
