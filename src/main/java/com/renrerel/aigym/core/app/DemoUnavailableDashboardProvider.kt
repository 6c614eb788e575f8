/*
 * Turns `composition.demoUnavailableDashboard` into a no-argument provider and asks the
 * composition again on every invoke.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead

internal class DemoUnavailableDashboardProvider(
    private val composition: AppComposition,
) : () -> SoloVbtDashboardRead {
    override fun invoke(): SoloVbtDashboardRead = composition.demoUnavailableDashboard()
}
