/*
 * Wraps `composition.demoProgram` as a scope-to-boundary function. It forwards exactly as the
 * completion and weight factories do.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.feature.program.DemoProgramBoundary
import com.renrerel.aigym.feature.program.ProgramScope

/** Per-scope demo program boundary. */
internal class DemoProgramFactory(private val composition: AppComposition) :
    (ProgramScope) -> DemoProgramBoundary {
    override fun invoke(scope: ProgramScope): DemoProgramBoundary = composition.demoProgram(scope)
}
