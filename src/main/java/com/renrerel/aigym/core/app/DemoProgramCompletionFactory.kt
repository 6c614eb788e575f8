/*
 * Turns `composition.demoProgram` into a plain `ProgramScope`-to-boundary function. It passes the
 * scope straight through, just as the general and weight factories do.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.feature.program.DemoProgramBoundary
import com.renrerel.aigym.feature.program.ProgramScope

/** Per-scope demo program boundary for program completion. */
internal class DemoProgramCompletionFactory(private val composition: AppComposition) :
    (ProgramScope) -> DemoProgramBoundary {
    override fun invoke(scope: ProgramScope): DemoProgramBoundary = composition.demoProgram(scope)
}
