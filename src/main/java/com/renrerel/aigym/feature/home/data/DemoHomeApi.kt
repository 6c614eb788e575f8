/*
 * Serves the home API from local JSON fixtures instead of the network, decoding each one through a
 * strict Json instance after checking its path against a fixed allowlist. When a DemoGoalState and
 * its Scope are both given, the constructor takes a lease from them. Each dashboard call then
 * checks its athlete and generation against that scope and lets the lease supply the dashboard.
 * Without a lease, or when the lease yields nothing, the available-dashboard fixture is returned.
 */
package com.renrerel.aigym.feature.home.data

import com.renrerel.aigym.feature.goal.DemoGoalState
import com.renrerel.aigym.feature.home.model.SoloCapabilitiesRead
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead
import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

internal class DemoHomeApi(
    state: DemoGoalState? = null,
    private val scope: DemoGoalState.Scope? = null,
    private val readFixture: (String) -> String,
) : HomeApi {
    /**
     * Unknown keys in a fixture make decoding fail instead of being silently dropped.
     */
    private val json = Json {
        ignoreUnknownKeys = false
        explicitNulls = true
    }

    // State and scope must be supplied together to obtain a lease.
    private val lease = if (state != null || scope != null) {
        // The lease is taken once here and reused by every dashboard call.
        requireNotNull(state).lease(requireNotNull(scope))
    } else {
        null
    }
    override suspend fun capabilities(): SoloCapabilitiesRead = decode(
        fixturePath = Capabilities,
        serializer = SoloCapabilitiesRead.serializer(),
    )

    override suspend fun dashboard(
        athleteId: String,
        expectedSessionGeneration: Long,
    ): SoloVbtDashboardRead {
        val scopedLease = lease
        if (scopedLease != null) {
            val boundScope = requireNotNull(scope)
            // A request for another athlete or generation throws CancellationException rather than
            // returning data. For example, generation 3 against a scope bound to generation 2
            // throws.
            if (
                athleteId != boundScope.athleteId ||
                expectedSessionGeneration != boundScope.generation
            ) {
                throw CancellationException("Demo home scope is no longer active")
            }
            // The lease receives initialDashboard as its fallback source, and a null result falls
            // through to the plain fixture below.
            scopedLease.dashboard(::initialDashboard)?.let { return it }
        }
        return initialDashboard()
    }

    fun initialDashboard(): SoloVbtDashboardRead = decode(
        fixturePath = AvailableDashboard,
        serializer = SoloVbtDashboardRead.serializer(),
    )

    private fun <T> decode(
        fixturePath: String,
        serializer: KSerializer<T>,
    ): T {
        // Paths outside the allowlist throw IllegalArgumentException before readFixture is called.
        require(fixturePath in allowlist) { "Demo fixture is not allowlisted" }
        return json.decodeFromString(serializer, readFixture(fixturePath))
    }

    private companion object {
        const val AvailableDashboard: String =
            "home-demo/vbt_dashboard/available.json"
        const val UnavailableDashboard: String =
            "home-demo/vbt_dashboard/unavailable.json"
        const val Capabilities: String =
            "home-demo/solo_capabilities/vbt_available.json"
        val allowlist: Set<String> = setOf(
            Capabilities,
            AvailableDashboard,
            UnavailableDashboard,
        )
    }
}
