/*
 * Contract for the home screen's capabilities and an athlete's dashboard, implemented by
 * DemoHomeApi and RealHomeApi.
 */
package com.renrerel.aigym.feature.home.data

import com.renrerel.aigym.feature.home.model.SoloCapabilitiesRead
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead

interface HomeApi {
    suspend fun capabilities(): SoloCapabilitiesRead

    suspend fun dashboard(
        athleteId: String,
        expectedSessionGeneration: Long,
    ): SoloVbtDashboardRead
}
