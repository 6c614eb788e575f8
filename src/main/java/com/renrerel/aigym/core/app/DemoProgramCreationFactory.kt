/*
 * Exposes `composition.demoProgramCreation` as a function type, so other code can ask for a
 * creation boundary per `ProgramScope`.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.programcreation.DemoProgramCreationBoundary

internal class DemoProgramCreationFactory(private val composition: AppComposition) :
    (ProgramScope) -> DemoProgramCreationBoundary {
    override fun invoke(scope: ProgramScope) = composition.demoProgramCreation(scope)
}
