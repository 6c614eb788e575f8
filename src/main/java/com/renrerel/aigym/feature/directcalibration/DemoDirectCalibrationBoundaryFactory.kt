/*
 * Hands out one DemoDirectCalibrationBoundary per scope and scenario pair, so repeated lookups
 * share one run and its receipts until clear drops them.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.feature.program.ProgramScope

class DemoDirectCalibrationBoundaryFactory(
    private val fixtures: (String) -> DirectCalibrationRead,
) {
    /**
     * Each new pair gets a fresh boundary starting from its scenario.
     */
    private val cached = mutableMapOf<Pair<ProgramScope, DemoDirectCalibrationScenario>, DemoDirectCalibrationBoundary>()

    fun forScope(
        scope: ProgramScope,
        scenario: DemoDirectCalibrationScenario = DemoDirectCalibrationScenario.SETUP,
    ): DemoDirectCalibrationBoundary = cached.getOrPut(scope to scenario) {
        DemoDirectCalibrationBoundary(scope, fixtures, scenario)
    }

    fun clear() = cached.clear()
}
